/*
 * Turns an XML upgrade description read from a stream into an UpgradeEntity. parse sets up a pull
 * parser over the stream and hands it, already on the root element, to readUpgradeXML.
 * readUpgradeXML walks the root's direct children, sends each recognized element name to its own
 * reader method, and passes unrecognized elements to skip. Every reader follows one pattern:
 * require its start tag, take the single text node if there is one, require the matching end tag,
 * and return the text or an empty string. The collected strings go positionally into the
 * UpgradeEntity constructor, and the input stream is closed whether parsing succeeds or throws.
 */
package robot.kidsmind.com.upgrade;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no state between calls, because every parse builds a fresh XmlPullParser, so one instance
 * can serve parse after parse.
 */
public class UpgradeResultXMLParser {
    // We don't use namespaces
    private static final String ns = null;

    // parse the XML stream and get a UpgradeEntity object in return
    public UpgradeEntity parse(InputStream in) throws XmlPullParserException, IOException {
        // The finally block closes the caller's stream on every exit, including a thrown
        // XmlPullParserException or IOException, so the stream cannot be read again after parse
        // returns.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are reported exactly as written, prefix
            // included, so a prefixed child such as k:uri matches no branch in readUpgradeXML and
            // is skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The encoding is fixed to UTF-8 here instead of being left to the parser to detect
            // from the document.
            parser.setInput(in, "utf-8");
            // Moves from the document start to the root element's start tag, passing over
            // whitespace; if the first significant event is not a tag, nextTag throws.
            parser.nextTag();
            return readUpgradeXML(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Precondition: the parser is on the root start tag. On return the parser is on the root's end
     * tag, because the loop stops at that END_TAG event.
     */
    private UpgradeEntity readUpgradeXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Any root name other than kidsmind fails here with XmlPullParserException, before any
        // child is read.
        parser.require(XmlPullParser.START_TAG, ns, "kidsmind");
        // Each value starts as null and stays null when its element never appears, whereas a
        // present but empty element gives "" from its reader, so an entity field can hold either
        // null or the empty string. When an element repeats, its last occurrence wins.
        String versionCode = null;
        String versionName = null;
        String uri = null;
        String changelog = null;
        String md5 = null;
        String model3dUrl = null;
        String model3dInsectUrl = null;
        String model3dMpfUrl = null;
        String model3dSteamUrl = null;
        String model3dServoUrl = null;
        String model3dCodingBotUrl = null;
        String model3dLegoUrl = null;
        String validateCode = null;
        String model3dAiJiQiRenUrl = null;
        String modelXiaoXiaoJiXieShiUrl = null;
        String modelChaoNengJiXieShiUrl = null;
        String modelJiXieXunLianYingUrl = null;
        String modelXiaoXiaoJiQiRenUrl = null;
        String modelXiaoNiuDunShiYanShiUrl = null;
        String modelHaiYangTanXianJiaUrl = null;

        String modelHuiLiKuangBiaoUrl = null;
        // 赤色虫凤
        String modelChiSeChongFengUrl = null;
        String modelFeiNiaoLeYuanUrl = null;
        //百变创艺童
        String modelBaiBianChuangYiTongUrl = null;
        //动物世界
        String modelDongWuShiJieUrl = null;
        //迷你汽车城
        String modelMiNiQiCheChengUrl = null;
        //极速赛车
        String modelJiSuSaiCheUrl = null;
        String modelJiXieXueTangUrl = null;
        //小智学机械
        String modelXiaoZhiXueJiXieUrl = null;
        //小智学电动
        String modelXiaoZhiXueDianDongUrl = null;

        String courseXiaoNiuDun = null;
        String courseProgrammer = null;
        String courseSteam = null;
        // Loop invariant: each branch consumes its element through that element's own end tag, so
        // the next END_TAG reached at this level is the root's, which ends the loop. Example:
        // <kidsmind><md5>ab</md5><x><y/></x></kidsmind> reads md5 as "ab", skips x together with
        // y, then stops on </kidsmind>.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace or stray text between child elements arrives as TEXT events and is passed
            // over here.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Names are compared with equals, so matching is case-sensitive: <VersionCode> matches
            // no branch and falls through to skip.
            String name = parser.getName();
            if (name.equals("versionCode")) {
                versionCode = readVersionCode(parser);
            } else if (name.equals("versionName")) {
                versionName = readVersionName(parser);
            } else if (name.equals("uri")) {
                uri = readUri(parser);
            } else if (name.equals("changelog")) {
                changelog = readChangeLog(parser);
            } else if (name.equals("md5")) {
                md5 = readMd5(parser);
            } else if (name.equals("model3dUrl")) {
                model3dUrl = readModel3dUrl(parser);
            } else if (name.equals("model3dLegoUrl")) {
                model3dLegoUrl = readModel3dLegoUrl(parser);
            } else if (name.equals("model3dInsectUrl")) {
                model3dInsectUrl = readModel3dInsectUrl(parser);
            } else if (name.equals("model3dMpfUrl")) {
                model3dMpfUrl = readModel3dMpfUrl(parser);
            } else if (name.equals("model3dSteamUrl")) {
                model3dSteamUrl = readModel3dSteamUrl(parser);
            } else if (name.equals("model3dServoUrl")) {
                model3dServoUrl = readModel3dServoUrl(parser);
            } else if (name.equals("model3dCodingBotUrl")) {
                model3dCodingBotUrl = readModel3dCodingBotUrl(parser);
            } else if (name.equals("validateCode")) {
                validateCode = readValidateCode(parser);
            } else if (name.equals("model3dAiJiQiRenUrl")) {
                model3dAiJiQiRenUrl = readModel3dAiJiQiRenUrl(parser);
            } else if (name.equals("modelXiaoXiaoJiXieShiUrl")) {
                modelXiaoXiaoJiXieShiUrl = readModelXiaoXiaoJiXieShiUrl(parser);
            } else if (name.equals("modelChaoNengJiXieShiUrl")) {
                modelChaoNengJiXieShiUrl = readModelChaoNengJiXieShiUrl(parser);
            } else if (name.equals("modelJiXieXunLianYingUrl")) {
                modelJiXieXunLianYingUrl = readModelJiXieXunLianYingUrl(parser);
            } else if (name.equals("modelXiaoXiaoJiQiRenUrl")) {
                modelXiaoXiaoJiQiRenUrl = readModelXiaoXiaoJiQiRenUrl(parser);
            } else if (name.equals("modelXiaoNiuDunShiYanShiUrl")) {
                modelXiaoNiuDunShiYanShiUrl = readModelXiaoNiuDunShiYanShiUrl(parser);
            } else if (name.equals("modelHaiYangTanXianJiaUrl")) {
                modelHaiYangTanXianJiaUrl = readModelHaiYangTanXianJiaUrl(parser);
            } else if (name.equals("modelHuiLiKuangBiaoUrl")) {
                modelHuiLiKuangBiaoUrl = readModelHuiLiKuangBiaoUrl(parser);
            } else if (name.equals("modelChiSeChongFengUrl")) {
                modelChiSeChongFengUrl = readModelChiSeChongFengUrl(parser);
            } else if (name.equals("modelFeiNiaoLeYuanUrl")) {
                modelFeiNiaoLeYuanUrl = readModelFeiNiaoLeYuanUrl(parser);
            } else if (name.equals("modelBaiBianChuangYiTongUrl")) {
                modelBaiBianChuangYiTongUrl = readModelBaiBianChuangYiTongUrl(parser);
            } else if (name.equals("modelDongWuShiJieUrl")) {
                modelDongWuShiJieUrl = readModelDongWuShiJieUrl(parser);
            } else if (name.equals("modelMiNiQiCheChengUrl")) {
                modelMiNiQiCheChengUrl = readModelMiNiQiCheChengUrl(parser);
            } else if (name.equals("modelJiSuSaiCheUrl")) {
                modelJiSuSaiCheUrl = readModelJiSuSaiCheUrl(parser);
            } else if (name.equals("modelJiXieXueTangUrl")) {
                modelJiXieXueTangUrl = readModelJiXieXueTangUrl(parser);
            } else if (name.equals("modelXiaoZhiXueJiXieUrl")) {
                modelXiaoZhiXueJiXieUrl = readModelXiaoZhiXueJiXieUrl(parser);
            } else if (name.equals("modelXiaoZhiXueDianDongUrl")) {
                modelXiaoZhiXueDianDongUrl = readModelXiaoZhiXueDianDongUrl(parser);
            } else if (name.equals("courseXiaoNiuDun")) {
                courseXiaoNiuDun = readCourseXiaoNiuDun(parser);
            } else if (name.equals("courseProgrammer")) {
                courseProgrammer = readCourseProgrammer(parser);
            } else if (name.equals("courseSteam")) {
                courseSteam = readCourseSteam(parser);
            } else {
                // Unknown elements, with everything nested inside them, are consumed here, so the
                // parser ends on their end tag and the loop continues with the next sibling.
                skip(parser);
            }
        }
        // Thirty-three String arguments in the constructor's order, which is not the order of the
        // locals above: uri, changelog and md5 come before versionCode and versionName. Because
        // every parameter is a String, swapped arguments still compile, so a new field has to be
        // placed at exactly the position the constructor expects.
        return new UpgradeEntity(uri, changelog, md5, versionCode, versionName, model3dUrl, model3dInsectUrl,
                model3dMpfUrl, model3dSteamUrl, model3dServoUrl, model3dCodingBotUrl, model3dLegoUrl, validateCode,
                model3dAiJiQiRenUrl, modelXiaoXiaoJiXieShiUrl, modelChaoNengJiXieShiUrl, modelJiXieXunLianYingUrl, modelXiaoXiaoJiQiRenUrl, modelXiaoNiuDunShiYanShiUrl, modelHaiYangTanXianJiaUrl,
                modelHuiLiKuangBiaoUrl, modelChiSeChongFengUrl, modelFeiNiaoLeYuanUrl, modelBaiBianChuangYiTongUrl, modelDongWuShiJieUrl,
                modelMiNiQiCheChengUrl, modelJiSuSaiCheUrl, modelJiXieXueTangUrl, modelXiaoZhiXueJiXieUrl, modelXiaoZhiXueDianDongUrl,
                courseXiaoNiuDun, courseProgrammer, courseSteam);
    }

    /**
     * Reads the text of a validateCode element. next() after the start tag returns TEXT when there
     * is content. For an empty element, <validateCode/> or <validateCode></validateCode>, next()
     * lands directly on END_TAG and the default "" is returned. Text is not trimmed, so
     * <validateCode> 7 </validateCode> yields " 7 ".
     */
    private String readValidateCode(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "validateCode");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            // nextTag passes over whitespace only. If a child element follows the text, nextTag
            // stops on that child's start tag and the end-tag check below throws.
            parser.nextTag();
        }
        // Confirms the element held nothing but text. An element whose first content is a child
        // element, as in <validateCode><a/></validateCode>, fails here because next() returned
        // START_TAG.
        parser.require(XmlPullParser.END_TAG, ns, "validateCode");
        return tmpStr;
    }

    // Processes versionCode tag's in the feed.
    private String readVersionCode(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Same shape as readValidateCode. The name given to both require calls must equal the name
        // tested in readUpgradeXML, or a matched element would throw at the first check. Example:
        // <versionCode>42</versionCode> returns the string "42"; no numeric conversion happens in
        // this parser.
        parser.require(XmlPullParser.START_TAG, ns, "versionCode");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "versionCode");
        return tmpStr;
    }

    /**
     * Returns the element's text unchanged; no format is imposed on the version name.
     */
    private String readVersionName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "versionName");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "versionName");
        return tmpStr;
    }

    /**
     * Becomes the first constructor argument; an empty <uri/> yields "" rather than null.
     */
    private String readUri(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "uri");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "uri");
        return tmpStr;
    }

    /**
     * Only one text event is read. Entity references and CDATA sections come back merged into that
     * text, but a nested element inside changelog makes the end-tag check fail.
     */
    private String readChangeLog(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "changelog");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "changelog");
        return tmpStr;
    }

    /**
     * The md5 text is returned untrimmed and unchecked, so any whitespace inside the element stays
     * in the result.
     */
    private String readMd5(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "md5");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "md5");
        return tmpStr;
    }

    /**
     * Result becomes the sixth constructor argument.
     */
    private String readModel3dUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twelfth constructor argument, even though its branch is tested second
     * among the model URLs; the order of the branches does not matter because each name matches
     * only one branch.
     */
    private String readModel3dLegoUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dLegoUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dLegoUrl");
        return tmpStr;
    }

    /**
     * Result becomes the seventh constructor argument.
     */
    private String readModel3dInsectUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dInsectUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dInsectUrl");
        return tmpStr;
    }

    /**
     * Result becomes the eighth constructor argument.
     */
    private String readModel3dMpfUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dMpfUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dMpfUrl");
        return tmpStr;
    }

    /**
     * Result becomes the ninth constructor argument.
     */
    private String readModel3dSteamUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dSteamUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dSteamUrl");
        return tmpStr;
    }

    /**
     * Result becomes the tenth constructor argument.
     */
    private String readModel3dServoUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dServoUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dServoUrl");
        return tmpStr;
    }

    /**
     * Result becomes the eleventh constructor argument.
     */
    private String readModel3dCodingBotUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dCodingBotUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dCodingBotUrl");
        return tmpStr;
    }

    /**
     * Result becomes the fourteenth constructor argument, right after validateCode.
     */
    private String readModel3dAiJiQiRenUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "model3dAiJiQiRenUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "model3dAiJiQiRenUrl");
        return tmpStr;
    }

    //小智学电动
    private String readModelXiaoZhiXueDianDongUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Result becomes the thirtieth constructor argument. The readers from here down are
        // declared in the reverse of their branch order, and their placement in the file has no
        // effect on parsing.
        parser.require(XmlPullParser.START_TAG, ns, "modelXiaoZhiXueDianDongUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelXiaoZhiXueDianDongUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-ninth constructor argument.
     */
    private String readModelXiaoZhiXueJiXieUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelXiaoZhiXueJiXieUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelXiaoZhiXueJiXieUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-eighth constructor argument.
     */
    private String readModelJiXieXueTangUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelJiXieXueTangUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelJiXieXueTangUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-seventh constructor argument.
     */
    private String readModelJiSuSaiCheUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelJiSuSaiCheUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelJiSuSaiCheUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-sixth constructor argument.
     */
    private String readModelMiNiQiCheChengUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelMiNiQiCheChengUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelMiNiQiCheChengUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-fifth constructor argument.
     */
    private String readModelDongWuShiJieUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelDongWuShiJieUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelDongWuShiJieUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-fourth constructor argument.
     */
    private String readModelBaiBianChuangYiTongUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelBaiBianChuangYiTongUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelBaiBianChuangYiTongUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-third constructor argument.
     */
    private String readModelFeiNiaoLeYuanUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelFeiNiaoLeYuanUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelFeiNiaoLeYuanUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-second constructor argument.
     */
    private String readModelChiSeChongFengUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelChiSeChongFengUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelChiSeChongFengUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twenty-first constructor argument.
     */
    private String readModelHuiLiKuangBiaoUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelHuiLiKuangBiaoUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelHuiLiKuangBiaoUrl");
        return tmpStr;
    }

    /**
     * Result becomes the twentieth constructor argument.
     */
    private String readModelHaiYangTanXianJiaUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelHaiYangTanXianJiaUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelHaiYangTanXianJiaUrl");
        return tmpStr;
    }

    /**
     * Result becomes the nineteenth constructor argument.
     */
    private String readModelXiaoNiuDunShiYanShiUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelXiaoNiuDunShiYanShiUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelXiaoNiuDunShiYanShiUrl");
        return tmpStr;
    }

    /**
     * Result becomes the eighteenth constructor argument.
     */
    private String readModelXiaoXiaoJiQiRenUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelXiaoXiaoJiQiRenUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelXiaoXiaoJiQiRenUrl");
        return tmpStr;
    }

    /**
     * Result becomes the seventeenth constructor argument.
     */
    private String readModelJiXieXunLianYingUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelJiXieXunLianYingUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelJiXieXunLianYingUrl");
        return tmpStr;
    }

    /**
     * Result becomes the sixteenth constructor argument.
     */
    private String readModelChaoNengJiXieShiUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelChaoNengJiXieShiUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelChaoNengJiXieShiUrl");
        return tmpStr;
    }

    /**
     * Result becomes the fifteenth constructor argument.
     */
    private String readModelXiaoXiaoJiXieShiUrl(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "modelXiaoXiaoJiXieShiUrl");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "modelXiaoXiaoJiXieShiUrl");
        return tmpStr;
    }

    /**
     * Result becomes the thirty-first constructor argument, the first of the three course values.
     */
    private String readCourseXiaoNiuDun(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "courseXiaoNiuDun");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "courseXiaoNiuDun");
        return tmpStr;
    }

    /**
     * Result becomes the thirty-second constructor argument.
     */
    private String readCourseProgrammer(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "courseProgrammer");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "courseProgrammer");
        return tmpStr;
    }

    /**
     * Result becomes the thirty-third and last constructor argument.
     */
    private String readCourseSteam(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "courseSteam");
        String tmpStr = "";
        if (parser.next() == XmlPullParser.TEXT) {
            tmpStr = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "courseSteam");
        return tmpStr;
    }

    /**
     * Consumes the element the parser is on, with all nested content, and leaves the parser on
     * that element's end tag. depth counts open elements: each START_TAG adds one, each END_TAG
     * removes one, and text and other events leave it unchanged. Example: for <a><b/><c>t</c></a>,
     * depth goes 1, 2 at b, 1 at /b (an empty tag reports both events), 2 at c, 1 at /c, and 0 at
     * /a, where the loop stops.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Precondition: the parser must be on a start tag, or depth would not track the right
        // element. readUpgradeXML calls skip only after its START_TAG check.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
