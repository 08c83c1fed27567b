package robot.kidsmind.com.entity;

/**
 * A stored sensor nickname.
 */
public class Sensor {
    private String sensorId;
    private String nickname;

    /**
     * The row id is not kept: sensors are found by their sensor id.
     */
    public Sensor(long id, String sensorId, String nickname) {
        this(sensorId, nickname);
    }

    public Sensor(String sensorId, String nickname) {
        this.sensorId = sensorId;
        this.nickname = nickname;
    }

    public String getSensorId() {
        return sensorId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
