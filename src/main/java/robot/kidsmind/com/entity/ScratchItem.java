/*
 * Holds a saved Scratch program's name, content, image path and robot index.
 */
package robot.kidsmind.com.entity;

/**
 * A saved Scratch program. One built without an id (not stored yet) has id -1.
 */
public class ScratchItem {
    private long id = -1;
    private String name;
    private String content;
    private String img_url;
    private int robot_index;

    /**
     * Used for rows that are already stored, so the id comes in here. modifyTime is accepted by
     * both constructors but is not kept.
     */
    public ScratchItem(long id, String name, String content, String img_url, String modifyTime, int robot_index) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.img_url = img_url;
        this.robot_index = robot_index;
    }

    public ScratchItem(String name, String content, String img_url, String modifyTime, int robot_index) {
        this.name = name;
        this.content = content;
        this.img_url = img_url;
        this.robot_index = robot_index;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getImg_url() {
        return img_url;
    }

    public int getRobot_index() {
        return robot_index;
    }
}
