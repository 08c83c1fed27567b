package robot.kidsmind.com.entity;

/**
 * A user-chosen audio file: a name and the file's path. A new entry has id -1 until it is stored.
 */
public class CustomAudio {
    private long id = -1;
    private String name;
    private String url;

    public CustomAudio(long id, String name, String url, String modifyTime) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public CustomAudio(String name, String url, String modifyTime) {
        this.name = name;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
