package robot.kidsmind.com.entity;

/**
 * A stored sensor nickname. A sensor built from an id and a nickname has row id -1.
 */
public class Sensor {
    private long id = -1;
    private String sensorId;
    private String nickname;

    public Sensor(long id, String sensorId, String nickname) {
        this.id = id;
        this.sensorId = sensorId;
        this.nickname = nickname;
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
