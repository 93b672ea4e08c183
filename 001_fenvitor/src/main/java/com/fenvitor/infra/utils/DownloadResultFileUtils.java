/*
 * Builds the local destination of a downloaded result file from a directory template. downloadPath
 * loads the mission detail for the job and lets setCustomRule append any directory rule fetched
 * for the task. It fixes the allowed base as the template's literal prefix, fills placeholders {1}
 * to {5} from the mission detail, then resolves the relative file path. Any result that normalizes
 * outside the base is rejected. transferState separately maps task states to numeric download
 * codes.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.constant.Constants.DownloadTaskState;
import com.fenvitor.infra.constant.StaticObjects;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class DownloadResultFileUtils {

    private DownloadResultFileUtils() {
    }

    public static Path downloadPath(String root, String path, Long jobId) {
        MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(jobId);
        root = setCustomRule(root, missionDetail);
        // The base is taken before substitution, so mission values such as names or numbers cannot
        // widen the allowed root. For example, "D:/out/{2}/{1}" gives the base "D:/out".
        Path base = Paths.get(baseDir(root)).toAbsolutePath().normalize();
        if (root.contains("{1}")) {
            String name = missionDetail.getName();
            // Only the last extension is stripped: "scene.v2.max" becomes "scene.v2". The
            // characters \ / : * ? " < > | are then replaced by "_".
            if (missionDetail.getName().contains(".")) {
                int i = missionDetail.getName().lastIndexOf(".");
                name = missionDetail.getName().substring(0, i);
            }
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
            root = root.replace("{1}", name);
        }
        if (root.contains("{2}")) {
            // The task name goes in unchanged, without the character replacement applied to the
            // file name.
            root = root.replace("{2}", missionDetail.getTaskName());
        }
        if (root.contains("{3}")) {
            // 解算时间文本, 取前10位
            String submitTime = missionDetail.getSubmitTime();
            // A blank submit time or one shorter than 10 characters leaves "{3}" literally in the
            // path.
            if (StringUtils.isNotBlank(submitTime) && submitTime.length() >= 10) {
                root = root.replace("{3}", submitTime.substring(0, 10));
            }
        }
        if (root.contains("{4}")) {
            // {4}:1 时截取orderNumber的字符串, 直到第一个'-'.
            String number;
            // "{4}:1" must be checked first because it also contains "{4}". "AB12-3" becomes
            // "AB12"; a number without "-" is used whole.
            if (root.contains("{4}:1")) {
                number = missionDetail.getNumber();
                if (number.contains("-")) {
                    number = number.substring(0, number.indexOf("-"));
                }
                root = root.replace("{4}:1", number);
            } else {
                root = root.replace("{4}", missionDetail.getNumber());
            }
        }
        if (root.contains("{5}")) {
            // 场景名sceneName
            String sceneName = missionDetail.sceneName();
            if (sceneName != null) {
                root = root.replace("{5}", sceneName);
            } else {
                // Removing "{5}/" before "{5}" keeps "a/{5}/b" from turning into "a//b".
                root = root.replace("{5}/", "").replace("{5}", "");
            }
        }
        Path target = Paths.get(root, path);
        // A path such as "../../x" normalizes above the base and throws here.
        if (!target.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("download path is outside the download root: " + path);
        }
        return target;
    }

    private static String baseDir(String template) {
        // "D:/out/{2}/{1}" gives "D:/out/", and a template without '{' is returned whole. A brace
        // with no separator before it gives "", which toAbsolutePath turns into the current
        // working directory.
        int i = template.indexOf('{');
        if (i < 0) {
            return template;
        }
        int sep = Math.max(template.lastIndexOf('/', i), template.lastIndexOf('\\', i));
        return template.substring(0, sep + 1);
    }

    // 将任务状态映射为下载状态码
    public static int transferState(Integer state) {
        // A state not listed falls through to 310, while a null state throws NullPointerException
        // on unboxing before any case is tested.
        switch (state) {
            case DownloadTaskState.PAUSE:
                return 312;
            case DownloadTaskState.RUNNING:
                return 311;
            case DownloadTaskState.CANCEL:
                return 315;
            case DownloadTaskState.SUCCESS:
                return 314;
            case DownloadTaskState.FAILURE:
                return 313;
        }
        return 310;
    }

    public static String setCustomRule(String root, MissionDetail missionDetail) {
        // The rule is looked up by task id and by the software type parsed as an int.
        String rule = StaticObjects.xneoApi.getDirRule(missionDetail.getTaskId(),
                Integer.valueOf(missionDetail.getSoftwareType()));
        // Example: root "D:/out/{2}" and rule "{{taskName}}/{{fileName}}" give "D:/out/" plus
        // "{2}/{1}". A blank rule returns root untouched, placeholders included.
        if (StringUtils.isNotBlank(rule)) {
            // 先将模版的自定义内容替换为占位符, 避免影响后续自定义文件夹名称功能.
            rule = rule.replace("{{fileName}}", "{1}");
            rule = rule.replace("{{taskName}}", "{2}");
            rule = rule.replace("{{resolveTimeText}}", "{3}");
            rule = rule.replace("{{orderNumber}}", "{4}");
            // "{{orderNumber}}" cannot match inside "{{orderNumber:1}}", because the texts differ
            // before the closing braces, so the order of these two replacements does not matter.
            rule = rule.replace("{{orderNumber:1}}", "{4}:1");
            rule = rule.replace("{{sceneName}}", "{5}");
            // 移除root中已有的占位符.
            String[] placeholders = {
                    "{1}/",
                    "{1}",
                    "{2}/",
                    "{2}",
                    "{3}/",
                    "{3}",
                    "{4}/",
                    "{4}",
                    "{5}/",
                    "{5}",
            };
            // The slash-suffixed forms come first, so "D:/out/{1}/x" loses "{1}/" as a whole
            // rather than leaving "D:/out//x".
            for (String placeholder : placeholders) {
                if (root.contains(placeholder)) {
                    root = root.replace(placeholder, "");
                }
            }
            // 如果user填写的文件夹路径是以'/'结尾的, 拼接时不需要再补一个'/', 反之需要.
            if (root.endsWith("/")) {
                root += rule;
            } else {
                root += "/" + rule;
            }
        }
        return root;
    }
}
