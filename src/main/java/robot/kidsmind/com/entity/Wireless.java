package robot.kidsmind.com.entity;

/**
 * A wireless sensor seen by the robot, kept by sensor id in the application's sensor map.
 */
public class Wireless {
    private String sensorId;
    private String sensorType;
    private String sensorVersion;

    public Wireless(String sensorId, String sensorType, String sensorVersion) {
        this.sensorId = sensorId;
        this.sensorType = sensorType;
        this.sensorVersion = sensorVersion;
    }

    public String getSensorId() {
        return sensorId;
    }

    public String getSensorType() {
        return sensorType;
    }

    public String getSensorVersion() {
        return sensorVersion;
    }
}
