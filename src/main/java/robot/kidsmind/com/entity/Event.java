package robot.kidsmind.com.entity;

import java.io.Serializable;

/**
 * An entry of a device's event map. It has to be Serializable because BTDevice is.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;
}
