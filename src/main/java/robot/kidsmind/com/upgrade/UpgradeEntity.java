/*
 * Holds one reply of the upgrade check as 33 strings: the new APK's uri, change log, md5 value and
 * version, then a long run of page URLs. Everything arrives at once through the constructor and is
 * read back through getters. No setter exists, so the values set at construction stay for the
 * object's life. Each value is the argument as given, with no check or trim.
 */
package robot.kidsmind.com.upgrade;

/**
 * What the upgrade XML offers: the latest app version and the web pages of the models and courses.
 * A value is null when its element is missing and "" when it is empty.
 */
public class UpgradeEntity {
    /**
     * Read back by getUri exactly as it was passed in.
     */
    private String uri;
    private String changelog;
    /**
     * The md5 and validateCode fields have no getter; outside the constructor they appear only in
     * toString.
     */
    private String md5;
    /**
     * The versionCode is kept as text, not a number, so comparing it with an installed version
     * needs a parse first and must handle a non-numeric or missing value.
     */
    private String versionCode;
    private String versionName;
    private String model3dUrl;
    private String model3dInsectUrl;
    private String model3dMpfUrl;
    private String model3dSteamUrl;
    private String model3dServoUrl;
    private String model3dCodingBotUrl;
    private String model3dLegoUrl;
    private String validateCode;
    /**
     * The fields from here on keep the same order in the constructor parameters, the assignments
     * and toString. Keep that order when adding a field.
     */
    private String model3dAiJiQiRenUrl;
    private String modelXiaoXiaoJiXieShiUrl;
    private String modelChaoNengJiXieShiUrl;
    private String modelJiXieXunLianYingUrl;
    private String modelXiaoXiaoJiQiRenUrl;
    private String modelXiaoNiuDunShiYanShiUrl;
    private String modelHaiYangTanXianJiaUrl;
    private String modelHuiLiKuangBiaoUrl;
    private String modelChiSeChongFengUrl;
    private String modelFeiNiaoLeYuanUrl;
    private String modelBaiBianChuangYiTongUrl;
    private String modelDongWuShiJieUrl;
    private String modelMiNiQiCheChengUrl;
    private String modelJiSuSaiCheUrl;
    private String modelJiXieXueTangUrl;
    private String modelXiaoZhiXueJiXieUrl;
    private String modelXiaoZhiXueDianDongUrl;
    /**
     * The three course fields end the list and carry no Url suffix, but they are stored and read
     * like the page URLs.
     */
    private String courseXiaoNiuDun;
    private String courseProgrammer;
    private String courseSteam;

    /**
     * Every argument is a String and is matched only by position, so two swapped arguments still
     * compile and silently swap fields. The order follows the field order, with validateCode
     * between the model3d group and the model group. Each call site must keep that same order.
     */
    public UpgradeEntity(String uri, String changelog, String md5, String versionCode,
            String versionName, String model3dUrl, String model3dInsectUrl, String model3dMpfUrl,
            String model3dSteamUrl, String model3dServoUrl, String model3dCodingBotUrl,
            String model3dLegoUrl, String validateCode, String model3dAiJiQiRenUrl,
            String modelXiaoXiaoJiXieShiUrl, String modelChaoNengJiXieShiUrl,
            String modelJiXieXunLianYingUrl, String modelXiaoXiaoJiQiRenUrl,
            String modelXiaoNiuDunShiYanShiUrl, String modelHaiYangTanXianJiaUrl,
            String modelHuiLiKuangBiaoUrl, String modelChiSeChongFengUrl,
            String modelFeiNiaoLeYuanUrl, String modelBaiBianChuangYiTongUrl,
            String modelDongWuShiJieUrl, String modelMiNiQiCheChengUrl, String modelJiSuSaiCheUrl,
            String modelJiXieXueTangUrl, String modelXiaoZhiXueJiXieUrl,
            String modelXiaoZhiXueDianDongUrl, String courseXiaoNiuDun, String courseProgrammer,
            String courseSteam) {
        // These are plain reference copies, so null and "" pass through unchanged and the getters
        // can return either one.
        this.uri = uri;
        this.changelog = changelog;
        this.md5 = md5;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.model3dUrl = model3dUrl;
        this.model3dInsectUrl = model3dInsectUrl;
        this.model3dMpfUrl = model3dMpfUrl;
        this.model3dSteamUrl = model3dSteamUrl;
        this.model3dServoUrl = model3dServoUrl;
        this.model3dCodingBotUrl = model3dCodingBotUrl;
        this.model3dLegoUrl = model3dLegoUrl;
        this.validateCode = validateCode;
        this.model3dAiJiQiRenUrl = model3dAiJiQiRenUrl;
        this.modelXiaoXiaoJiXieShiUrl = modelXiaoXiaoJiXieShiUrl;
        this.modelChaoNengJiXieShiUrl = modelChaoNengJiXieShiUrl;
        this.modelJiXieXunLianYingUrl = modelJiXieXunLianYingUrl;
        this.modelXiaoXiaoJiQiRenUrl = modelXiaoXiaoJiQiRenUrl;
        this.modelXiaoNiuDunShiYanShiUrl = modelXiaoNiuDunShiYanShiUrl;
        this.modelHaiYangTanXianJiaUrl = modelHaiYangTanXianJiaUrl;
        this.modelHuiLiKuangBiaoUrl = modelHuiLiKuangBiaoUrl;
        this.modelChiSeChongFengUrl = modelChiSeChongFengUrl;
        this.modelFeiNiaoLeYuanUrl = modelFeiNiaoLeYuanUrl;
        this.modelBaiBianChuangYiTongUrl = modelBaiBianChuangYiTongUrl;
        this.modelDongWuShiJieUrl = modelDongWuShiJieUrl;
        this.modelMiNiQiCheChengUrl = modelMiNiQiCheChengUrl;
        this.modelJiSuSaiCheUrl = modelJiSuSaiCheUrl;
        this.modelJiXieXueTangUrl = modelJiXieXueTangUrl;
        this.modelXiaoZhiXueJiXieUrl = modelXiaoZhiXueJiXieUrl;
        this.modelXiaoZhiXueDianDongUrl = modelXiaoZhiXueDianDongUrl;
        this.courseXiaoNiuDun = courseXiaoNiuDun;
        this.courseProgrammer = courseProgrammer;
        this.courseSteam = courseSteam;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The getter is spelled getChangeLog while the field is changelog; callers must use this name.
     */
    public String getChangeLog() {
        return changelog;
    }

    /**
     * Returns the raw text, so " 12" or "" comes back as it is.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Like every URL getter below, this hands back the stored string untouched. A caller that
     * opens the page has to handle both null and "".
     */
    public String getModel3dUrl() {
        return model3dUrl;
    }

    public String getModel3dInsectUrl() {
        return model3dInsectUrl;
    }

    public String getModel3dMpfUrl() {
        return model3dMpfUrl;
    }

    public String getModel3dSteamUrl() {
        return model3dSteamUrl;
    }

    public String getModel3dServoUrl() {
        return model3dServoUrl;
    }

    public String getModel3dCodingBotUrl() {
        return model3dCodingBotUrl;
    }

    public String getModel3dLegoUrl() {
        return model3dLegoUrl;
    }

    /**
     * This is the last getter with the model3d prefix; the model getters after it follow the same
     * one-field-per-getter form.
     */
    public String getModel3dAiJiQiRenUrl() {
        return model3dAiJiQiRenUrl;
    }

    public String getModelXiaoXiaoJiXieShiUrl() {
        return modelXiaoXiaoJiXieShiUrl;
    }

    public String getModelChaoNengJiXieShiUrl() {
        return modelChaoNengJiXieShiUrl;
    }

    public String getModelJiXieXunLianYingUrl() {
        return modelJiXieXunLianYingUrl;
    }

    public String getModelXiaoXiaoJiQiRenUrl() {
        return modelXiaoXiaoJiQiRenUrl;
    }

    public String getModelXiaoNiuDunShiYanShiUrl() {
        return modelXiaoNiuDunShiYanShiUrl;
    }

    public String getModelHaiYangTanXianJiaUrl() {
        return modelHaiYangTanXianJiaUrl;
    }

    public String getModelHuiLiKuangBiaoUrl() {
        return modelHuiLiKuangBiaoUrl;
    }

    public String getModelChiSeChongFengUrl() {
        return modelChiSeChongFengUrl;
    }

    public String getModelFeiNiaoLeYuanUrl() {
        return modelFeiNiaoLeYuanUrl;
    }

    public String getModelBaiBianChuangYiTongUrl() {
        return modelBaiBianChuangYiTongUrl;
    }

    public String getModelDongWuShiJieUrl() {
        return modelDongWuShiJieUrl;
    }

    public String getModelMiNiQiCheChengUrl() {
        return modelMiNiQiCheChengUrl;
    }

    public String getModelJiSuSaiCheUrl() {
        return modelJiSuSaiCheUrl;
    }

    public String getModelJiXieXueTangUrl() {
        return modelJiXieXueTangUrl;
    }

    public String getModelXiaoZhiXueJiXieUrl() {
        return modelXiaoZhiXueJiXieUrl;
    }

    public String getModelXiaoZhiXueDianDongUrl() {
        return modelXiaoZhiXueDianDongUrl;
    }

    /**
     * The course getters end the class's getters; there are 31 in all, one for each field except
     * md5 and validateCode.
     */
    public String getCourseXiaoNiuDun() {
        return courseXiaoNiuDun;
    }

    public String getCourseProgrammer() {
        return courseProgrammer;
    }

    public String getCourseSteam() {
        return courseSteam;
    }

    @Override
    public String toString() {
        // Lists all 33 fields in constructor order, md5 and validateCode included. A missing value
        // is written as the word null, and an empty one as nothing after the equals sign, so a
        // logged entity shows which elements the reply lacked.
        return "UpgradeEntity{"
                + "uri=" + uri
                + ", changelog=" + changelog
                + ", md5=" + md5
                + ", versionCode=" + versionCode
                + ", versionName=" + versionName
                + ", model3dUrl=" + model3dUrl
                + ", model3dInsectUrl=" + model3dInsectUrl
                + ", model3dMpfUrl=" + model3dMpfUrl
                + ", model3dSteamUrl=" + model3dSteamUrl
                + ", model3dServoUrl=" + model3dServoUrl
                + ", model3dCodingBotUrl=" + model3dCodingBotUrl
                + ", model3dLegoUrl=" + model3dLegoUrl
                + ", validateCode=" + validateCode
                + ", model3dAiJiQiRenUrl=" + model3dAiJiQiRenUrl
                + ", modelXiaoXiaoJiXieShiUrl=" + modelXiaoXiaoJiXieShiUrl
                + ", modelChaoNengJiXieShiUrl=" + modelChaoNengJiXieShiUrl
                + ", modelJiXieXunLianYingUrl=" + modelJiXieXunLianYingUrl
                + ", modelXiaoXiaoJiQiRenUrl=" + modelXiaoXiaoJiQiRenUrl
                + ", modelXiaoNiuDunShiYanShiUrl=" + modelXiaoNiuDunShiYanShiUrl
                + ", modelHaiYangTanXianJiaUrl=" + modelHaiYangTanXianJiaUrl
                + ", modelHuiLiKuangBiaoUrl=" + modelHuiLiKuangBiaoUrl
                + ", modelChiSeChongFengUrl=" + modelChiSeChongFengUrl
                + ", modelFeiNiaoLeYuanUrl=" + modelFeiNiaoLeYuanUrl
                + ", modelBaiBianChuangYiTongUrl=" + modelBaiBianChuangYiTongUrl
                + ", modelDongWuShiJieUrl=" + modelDongWuShiJieUrl
                + ", modelMiNiQiCheChengUrl=" + modelMiNiQiCheChengUrl
                + ", modelJiSuSaiCheUrl=" + modelJiSuSaiCheUrl
                + ", modelJiXieXueTangUrl=" + modelJiXieXueTangUrl
                + ", modelXiaoZhiXueJiXieUrl=" + modelXiaoZhiXueJiXieUrl
                + ", modelXiaoZhiXueDianDongUrl=" + modelXiaoZhiXueDianDongUrl
                + ", courseXiaoNiuDun=" + courseXiaoNiuDun
                + ", courseProgrammer=" + courseProgrammer
                + ", courseSteam=" + courseSteam
                + "}";
    }
}
