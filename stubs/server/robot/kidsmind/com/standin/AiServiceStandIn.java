// Stands in for the AI web service at https://aip.baidubce.com: the oauth token and the gesture,
// face/v3/detect, advanced_general and body_seg calls, in the JSON forms the app parses, with the
// service's error form for an unknown token (110) or a missing or unreadable image (216200,
// 216201). Recognition can't be had here, so each answer is worked out from the posted picture's
// colours: every colour covering at least a tenth of the pixels is one thing seen (black is
// nothing for gestures and faces), with its share as the score.
// Gestures by colour: red Fist, yellow Face, green Five, cyan Two, blue Thumb_up, magenta
// Heart_single, white Prayer, gray One. A face's emotion is taken from the colour most seen:
// red angry, yellow happy, green disgust, cyan surprise, blue sad, magenta pouty, white or gray
// neutral. Objects are the colours' names. body_seg keeps the pixels unlike the border's colour.
package robot.kidsmind.com.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AiServiceStandIn {
    private static final String HOST = "aip.baidubce.com";

    private static final String[] COLOURS = {"black", "white", "gray", "red", "yellow", "green", "cyan", "blue", "magenta"};
    private static final String[] GESTURES = {null, "Prayer", "One", "Fist", "Face", "Five", "Two", "Thumb_up", "Heart_single"};
    private static final String[] EMOTIONS = {null, "neutral", "neutral", "angry", "happy", "disgust", "surprise", "sad", "pouty"};

    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

    /** Registers the service's paths on server. */
    public AiServiceStandIn(StandInServer server) {
        server.handle(HOST, "/oauth/2.0/token", this::token)
                .handle(HOST, "/rest/2.0/image-classify/v1/gesture", request -> withImage(request, false, this::gesture))
                .handle(HOST, "/rest/2.0/face/v3/detect", request -> withImage(request, true, this::face))
                .handle(HOST, "/rest/2.0/image-classify/v2/advanced_general", request -> withImage(request, false, this::objects))
                .handle(HOST, "/rest/2.0/image-classify/v1/body_seg", request -> withImage(request, false, this::bodySeg));
    }

    private interface ImageCall {
        JsonObject answer(BufferedImage image, Map<String, String> form) throws IOException;
    }

    private StandInServer.Response token(StandInServer.Request request) {
        String token = "24." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        return StandInServer.Response.json(200, reply.toString());
    }

    private StandInServer.Response withImage(StandInServer.Request request, boolean jsonBody, ImageCall call) throws IOException {
        if (!tokens.contains(request.query.get("access_token"))) {
            return error(110);
        }
        Map<String, String> form = jsonBody ? Collections.emptyMap() : request.form();
        String base64 = jsonBody ? jsonImage(request.bodyText()) : form.get("image");
        if (isBlank(base64)) {
            return error(216200);
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        if (image == null) {
            return error(216201);
        }
        return StandInServer.Response.json(200, call.answer(image, form).toString());
    }

    private static String jsonImage(String body) {
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            return request.has("image") ? request.get("image").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject gesture(BufferedImage image, Map<String, String> form) {
        JsonArray result = new JsonArray();
        for (Region region : regions(image)) {
            if (GESTURES[region.colour] != null) {
                JsonObject item = new JsonObject();
                item.addProperty("classname", GESTURES[region.colour]);
                result.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result_num", result.size());
        reply.add("result", result);
        return reply;
    }

    private JsonObject face(BufferedImage image, Map<String, String> form) {
        Region main = null;
        for (Region region : regions(image)) {
            if (EMOTIONS[region.colour] != null) {
                main = region;
                break;
            }
        }
        JsonObject reply = new JsonObject();
        if (main == null) {
            reply.addProperty("error_code", 222202);
            return reply;
        }
        JsonObject emotion = new JsonObject();
        emotion.addProperty("type", EMOTIONS[main.colour]);
        JsonObject face = new JsonObject();
        face.add("emotion", emotion);
        JsonArray list = new JsonArray();
        list.add(face);
        JsonObject result = new JsonObject();
        result.addProperty("face_num", 1);
        result.add("face_list", list);
        reply.addProperty("error_code", 0);
        reply.add("result", result);
        return reply;
    }

    private JsonObject objects(BufferedImage image, Map<String, String> form) {
        boolean baike = !"0".equals(form.getOrDefault("baike_num", "0"));
        JsonArray result = new JsonArray();
        for (Region region : regions(image)) {
            JsonObject item = new JsonObject();
            item.addProperty("score", region.share);
            item.addProperty("root", "colour");
            item.addProperty("keyword", COLOURS[region.colour]);
            if (baike) {
                JsonObject info = new JsonObject();
                info.addProperty("description", Math.round(region.share * 100) + "% of the picture is " + COLOURS[region.colour] + ".");
                item.add("baike_info", info);
            }
            result.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result_num", result.size());
        reply.add("result", result);
        return reply;
    }

    private JsonObject bodySeg(BufferedImage image, Map<String, String> form) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] border = new int[COLOURS.length];
        for (int x = 0; x < w; x++) {
            border[colourOf(image.getRGB(x, 0))]++;
            border[colourOf(image.getRGB(x, h - 1))]++;
        }
        int background = argMax(border);
        BufferedImage foreground = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                foreground.setRGB(x, y, colourOf(rgb) == background ? 0 : rgb | 0xFF000000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(foreground, "png", png);
        JsonObject reply = new JsonObject();
        reply.addProperty("foreground", Base64.getEncoder().encodeToString(png.toByteArray()));
        return reply;
    }

    private StandInServer.Response error(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_code", code);
        return StandInServer.Response.json(200, reply.toString());
    }

    /** A colour seen on the picture: its share of the pixels. */
    private static class Region {
        final int colour;
        double share;

        Region(int colour) {
            this.colour = colour;
        }
    }

    /** The colours covering at least a tenth of the picture, most seen first. */
    private static List<Region> regions(BufferedImage image) {
        Region[] all = new Region[COLOURS.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = new Region(i);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                all[colourOf(image.getRGB(x, y))].share++;
            }
        }
        List<Region> seen = new ArrayList<>();
        for (Region r : all) {
            r.share = Math.round(r.share * 1000.0 / (w * h)) / 1000.0;
            if (r.share >= 0.1) {
                seen.add(r);
            }
        }
        seen.sort((a, b) -> Double.compare(b.share, a.share));
        return seen;
    }

    /** Index into COLOURS of one pixel. */
    private static int colourOf(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        if (max < 60) {
            return 0;
        }
        if (max - min < 40) {
            return min > 190 ? 1 : 2;
        }
        float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
        int sector = Math.round(hsb[0] * 6) % 6; // red, yellow, green, cyan, blue, magenta
        return 3 + sector;
    }

    private static int argMax(int[] counts) {
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        return best;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
