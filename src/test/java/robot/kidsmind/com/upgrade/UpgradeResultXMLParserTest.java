/*
 * Feeds UpgradeResultXMLParser small XML strings as UTF-8 streams. A kidsmind document must fill
 * the UpgradeEntity. An unknown nested element is skipped, an empty element gives "", and an
 * absent one leaves null. A different root, or an element inside a value, must raise
 * XmlPullParserException.
 */
package robot.kidsmind.com.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import robot.kidsmind.com.RobotTestCase;

public class UpgradeResultXMLParserTest extends RobotTestCase {

    private static UpgradeEntity parse(String xml) throws Exception {
        // UTF-8 bytes keep the non-ASCII changelog intact through the stream.
        return new UpgradeResultXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTheUpdateXml() throws Exception {
        UpgradeEntity entity = parse("<?xml version=\"1.0\" encoding=\"utf-8\"?><kidsmind>"
                + "<versionCode>12</versionCode><versionName>1.2</versionName>"
                + "<uri>http://static.example/app.apk</uri><changelog>新的</changelog>"
                + "<extra><deep>skipped</deep></extra><model3dUrl></model3dUrl>"
                + "<courseSteam>http://static.example/steam</courseSteam></kidsmind>");
        assertEquals("12", entity.getVersionCode());
        assertEquals("1.2", entity.getVersionName());
        assertEquals("http://static.example/app.apk", entity.getUri());
        assertEquals("新的", entity.getChangeLog());
        assertEquals("", entity.getModel3dUrl());
        assertEquals("http://static.example/steam", entity.getCourseSteam());
        // No model3dLegoUrl element appears in the document, so the field stays null.
        assertNull(entity.getModel3dLegoUrl());
    }

    @Test(expected = XmlPullParserException.class)
    public void otherRootIsRefused() throws Exception {
        parse("<update><versionCode>12</versionCode></update>");
    }

    @Test(expected = XmlPullParserException.class)
    public void elementInsideAValueIsRefused() throws Exception {
        parse("<kidsmind><versionCode><b>12</b></versionCode></kidsmind>");
    }
}
