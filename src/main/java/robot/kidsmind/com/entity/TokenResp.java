package robot.kidsmind.com.entity;

/**
 * Access token response. access_token stays null when the reply has none.
 */
public class TokenResp {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
