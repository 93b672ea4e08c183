/*
 * Parses comma-separated frame specifications into frame sets or sub-task range strings,
 * compresses a sorted frame array back into short text, and orders range strings by start frame.
 * Each token goes through analysisFrame, which handles bare integers and "n:step" itself and
 * passes other forms to PatternUtil; the caller then expands the resulting FrameSequence. forShort
 * works the other way, from ints to text such as "1-5:2,6". getSerialNumList is the run splitter
 * that FrameSequence.parseString depends on.
 */
package com.fenvitor.web.util;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FrameUtil {
    private static final Logger log = LoggerFactory.getLogger(FrameUtil.class);

    public static final Integer MERGE_FRAME_VALUE = Integer.valueOf(Integer.MAX_VALUE);

    public static final Long MERGE_BLOCK_ID_VALUE = Long.MAX_VALUE;

    public static final String FRAME_SPLITTER = ",";

    public static final String STEP_SPLITTER = ":";

    public static final String DEFAULT_STEP = ":1";

    public static final String DASH = "-";

    public static String forShort(Set<Integer> frameSet) {

        if (frameSet == null || frameSet.size() == 0) {
            throw new IllegalArgumentException("帧集合不能为空！");
        }

        int[] frameArray = frameSet.stream().mapToInt(f -> f).sorted().toArray();
        return forShort(frameArray);

    }

    /**
     * 枚举帧数组简化为"1,3-10:2"的格式
     *
     * @param sortedFrameArray int[]
     * @return java.lang.String
     */
    public static String forShort(int[] sortedFrameArray) {
        StringBuilder buffer = new StringBuilder();
        int frameLength = sortedFrameArray.length;
        if (frameLength == 1) {
            buffer.append(sortedFrameArray[0]);
        } else if (frameLength == 2) {
            buffer.append(sortedFrameArray[0]).append(",").append(sortedFrameArray[1]);
        } else {
            // 转第三格式：r0,r1,step,flag( flag等于0：结束1：单一值2：两个值3：一段)
            int[] range = new int[]{sortedFrameArray[0], sortedFrameArray[1], sortedFrameArray[1] - sortedFrameArray[0], 2};
            for (int i = 1; i < frameLength - 1; i++) {
                int step = sortedFrameArray[i + 1] - sortedFrameArray[i];
                int len = range.length;
                // 步骤相邻，扩展
                if (range[len - 2] == step) {
                    // step 相同
                    range[len - 1]++;
                    // Index len-1 is the count, len-2 the step and len-3 the end, so extending
                    // moves the end to the new frame.
                    range[len - 3] = sortedFrameArray[i + 1];
                } else {// 步骤不相邻，新增
                    // 重新申请 range 数组 并写入数据
                    int[] tmp = new int[len + 4];
                    System.arraycopy(range, 0, tmp, 0, len);
                    tmp[len] = sortedFrameArray[i];
                    tmp[len + 1] = sortedFrameArray[i + 1];
                    tmp[len + 2] = step;
                    tmp[len + 3] = 2;
                    range = tmp;
                }
            }
            int len = range.length;
            // 合并数量相当的
            for (int i = 0; i < len / 4 - 1; i++) {
                // 数量相等
                if (range[i * 4 + 3] == range[(i + 1) * 4 + 3]) {
                    // 如果left的跨度不大于right
                    if (range[i * 4 + 2] <= range[(i + 1) * 4 + 2]) {
                        // On tied counts with a left step not larger, the right block gives up the
                        // shared frame by advancing its start one step; the else branch pulls the
                        // left end back one step instead.
                        range[(i + 1) * 4 + 3]--;
                        range[(i + 1) * 4] += range[(i + 1) * 4 + 2];
                    } else {
                        range[i * 4 + 3]--;
                        range[i * 4 + 1] -= range[i * 4 + 2];
                    }
                } else {
                    // 块状小的合并
                    if (range[i * 4 + 3] > range[(i + 1) * 4 + 3]) {
                        // right合并
                        range[(i + 1) * 4 + 3]--;
                        // With unequal counts the block holding more frames keeps the shared
                        // frame. Blocks are handled left to right, so a block already trimmed is
                        // compared with its right neighbour using its reduced count.
                        range[(i + 1) * 4] += range[(i + 1) * 4 + 2];
                    } else {// left合并
                        range[i * 4 + 3]--;
                        range[i * 4 + 1] -= range[i * 4 + 2];
                    }
                }
            }
            // Count picks the form: 1 prints the start, 2 prints "start,end", 3 or more prints
            // "start-end" plus ":step" unless the step is 1; a block trimmed to 0 prints nothing.
            int size = len / 4;
            for (int i = 0; i < size; i++) {
                if (range[i * 4 + 3] == 1) {
                    buffer.append(range[i * 4]);
                } else if (range[i * 4 + 3] == 2) {
                    buffer.append(range[i * 4]).append(",").append(range[i * 4 + 1]);
                } else if (range[i * 4 + 3] >= 3) {
                    buffer.append(range[i * 4]).append("-").append(range[i * 4 + 1]);
                    if (range[i * 4 + 2] != 1) {
                        buffer.append(":").append(range[i * 4 + 2]);
                    }
                }
                if (range[i * 4 + 3] != 0 && i != size - 1) {
                    buffer.append(",");
                }
            }
        }
        return buffer.toString();
    }


    /**
     * Trims tokens and ignores empty ones, then unions every token's frames, so "5,5:2" yields
     * just {5}. Blank input throws IllegalArgumentException.
     */
    public static Set<Integer> enumFrames(String frames) {
        if (StringUtils.isBlank(frames)) {
            throw new IllegalArgumentException("参数有误帧序列不能为空！");
        }
        Set<Integer> set = new HashSet<>();
        Iterator<String> it = Splitter.on(",").trimResults().omitEmptyStrings().split(frames).iterator();
        while (it.hasNext()) {
            FrameSequence frameSequence = analysisFrame(it.next());
            set.addAll(frameSequence.toEnumSet());
        }
        return set;
    }

    /**
     * Same token loop, but each token carries subFrame and the key frames and is expanded to range
     * strings; a step above 1 combined with subFrame above 1 is rejected in analysisFrame.
     */
    public static Set<String> enumFrames(String frames, Integer subFrame, Set<Integer> keyframeSet) {
        if (StringUtils.isBlank(frames)) {
            log.error("参数有误帧序列不能为空!");
            throw new IllegalArgumentException("参数有误帧序列不能为空！");
        }
        Set<String> set = new HashSet<>();
        for (String s : Splitter.on(",").trimResults().omitEmptyStrings().split(frames)) {
            FrameSequence frameSequence = analysisFrame(s, subFrame, keyframeSet);
            set.addAll(frameSequence.toStrEnumSet());
        }

        return set;
    }


    /**
     * Passes an empty key-frame set, so no frames are dropped, and uses the piece-count chunking
     * of aeToStrEnumSet.
     */
    public static Set<String> aeEnumFrames(String frames, Integer subFrame) {
        if (StringUtils.isBlank(frames)) {
            log.error("参数有误帧序列不能为空!");
            throw new IllegalArgumentException("参数有误帧序列不能为空！");
        }
        Set<String> set = new HashSet<>();
        for (String s : Splitter.on(",").trimResults().omitEmptyStrings().split(frames)) {
            FrameSequence frameSequence = analysisFrame(s, subFrame, new HashSet<>());
            set.addAll(frameSequence.aeToStrEnumSet());
        }

        return set;
    }


    public static void main(String[] args) {
        Set<String> strings = FrameUtil.aeEnumFrames("1-80", 8);

        FrameUtil frameUtil = new FrameUtil();
        List<String> array = frameUtil.sortedArray(strings);
        System.out.println(array);
    }

    public static int sizeFrames(String frames) {
        Set<Integer> frameSet = enumFrames(frames);
        return frameSet.size();

    }


    /**
     * Orders numerically by start frame, so "9-9" precedes "10-12", which plain string order would
     * reverse.
     */
    public List<String> sortedArray(Set<String> frames) {
        return frames.stream().sorted(Comparator.comparing(this::parseFrame)).collect(Collectors.toList());
    }

    /**
     * Reads the start of a "start-end" string; every string built by FrameSequence has the dash
     * this needs.
     */
    public Integer parseFrame(String f) {
        int index = f.indexOf("-");
        int frame;
        if (index == 0) {
            // 起始帧为负数时，取第二个"-"之前的部分
            List<Integer> indexList = new ArrayList<>();
            char[] chars = f.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (Objects.equals(chars[i], "-".charAt(0))) {
                    indexList.add(i);
                }
            }

            // A leading dash marks a negative start, so the number ends at the second dash:
            // "-5--3" gives -5.
            frame = Integer.parseInt(f.substring(0, indexList.get(1)));
        } else {
            frame = Integer.parseInt(f.substring(0, index));
        }


        return frame;
    }

    /**
     * Bare integers and "n:step" tokens become one frame with step 1 and the suffix ignored, so
     * "5:2" means frame 5; other forms are parsed by PatternUtil.
     */
    private static FrameSequence analysisFrame(String frame) {
        String withoutSuffix = "";
        if (frame.contains(":")) {
            withoutSuffix = frame.substring(0, frame.lastIndexOf(":"));
        }
        FrameSequence frameSequence;

        if (PatternUtil.isInteger(frame)) {
            frameSequence = analysisIntegerFrame(frame);
        } else if (StringUtils.isNotBlank(withoutSuffix) && PatternUtil.isInteger(withoutSuffix)) {
            // 去除后缀是整数
            frameSequence = analysisIntegerFrame(withoutSuffix);
        } else {
            frameSequence = PatternUtil.frameSequence(frame);
        }
        // Rejected when both bounds are missing or check finds the step direction inconsistent
        // with start and end.
        if (frameSequence.getStart() == null && frameSequence.getEnd() == null) {
            throw new IllegalArgumentException("帧序列有误" + frame);
        }
        if (!frameSequence.check()) {
            throw new IllegalArgumentException("帧序列有误" + frame);
        }
        return frameSequence;
    }

    /**
     * 分析单条帧
     *
     */
    private static FrameSequence analysisFrame(String frame, Integer subFrame, Set<Integer> keyFrameSet) {
        // The step is the text after the last colon; "1-20:2" with subFrame 4 throws, since
        // chunking applies only to step-1 ranges.
        int step = 0;
        if (frame.contains(":")) {
            step = Integer.parseInt(frame.substring(frame.lastIndexOf(":") + 1));
        }
        // 步长大于1的不可切帧
        if (frame.contains(":") && step > 1 && subFrame > 1) {
            log.error("帧序列包含隔帧，无法再配置子任务帧数");
            throw new IllegalArgumentException("帧序列包含隔帧，无法再配置子任务帧数");
        }
        FrameSequence frameSequence;
        String withoutSuffix = "";
        if (frame.contains(":")) {
            withoutSuffix = frame.substring(0, frame.lastIndexOf(":"));
        }

        if (PatternUtil.isInteger(frame)) {
            frameSequence = analysisIntegerFrame(frame);
            frameSequence.setSubFrame(subFrame);
        } else if (StringUtils.isNotBlank(withoutSuffix) && PatternUtil.isInteger(withoutSuffix)) {
            // 去除后缀是整数
            frameSequence = analysisIntegerFrame(withoutSuffix);
            frameSequence.setSubFrame(subFrame);
        } else {
            frameSequence = PatternUtil.frameSequence(frame, subFrame, keyFrameSet);
        }
        return frameSequence;
    }

    /**
     * 解析整数帧
     */
    private static FrameSequence analysisIntegerFrame(String frame) {
        FrameSequence frameSequence = new FrameSequence();
        frameSequence.setStart(Integer.valueOf(frame));
        frameSequence.setEnd(Integer.valueOf(frame));
        frameSequence.setStep(1);
        return frameSequence;
    }

    /**
     * Replaces any ":step" suffix with giStep, or drops it for 0 or 1: "1-100:3" with 5 gives
     * "1-100:5", with 1 gives "1-100".
     */
    public static String fixGIFrame(String frame, Integer giStep) {
        if (frame.contains(":")) {
            frame = frame.substring(0, frame.lastIndexOf(":"));
        }
        if (!(giStep.intValue() == 0 || giStep.intValue() == 1)) {
            frame = frame + ":" + giStep;
        }
        return frame;
    }

    /**
     * @param list 传入的数据列表
     * @Return List<List < Integer>>
     * @Description 当 list 存在不连续的值时，将连续的子序列封装在一起，并返回子序列的列表
     */
    public static List<List<Integer>> getSerialNumList(List<Integer> list) {
        // The result always starts with one empty run, so empty input returns [[]]; callers skip
        // empty runs.
        List<List<Integer>> resultList = new ArrayList<>();
        // 构造一个空集合
        List<Integer> arrList = new ArrayList<>();
        // 加入集合
        resultList.add(arrList);

        //如果只有一个直接进行截取
        if (list.size() == 1) {
            resultList.get(resultList.size() - 1).add(list.get(0));
            return resultList;
        }

        // Each frame joins the current run; a difference other than 1 closes it and opens a new
        // one. When i+1 reaches the final index the last frame is appended and the loop stops, so
        // list.get(i + 1) never passes the end. Trace [1,2,3,5]: 1 and 2 join, 3 closes the run, 5
        // is appended, giving [[1,2,3],[5]].
        for (int i = 0; i < list.size(); i++) {
            Integer nextNum = list.get(i + 1);
            Integer nowNum = list.get(i);
            // 两个数是不连续的
            if (nextNum - nowNum != 1) {
                resultList.get(resultList.size() - 1).add(nowNum); // 将当前值放入 全局索引（resultList.size() - 1）集合
                arrList = new ArrayList<>(); // 重新开辟内存空间
                resultList.add(arrList); // 将新集合加入 resultList
            } else {
                arrList.add(nowNum); // 连续值
            }

            if ((i + 1) == (list.size() - 1)) {
                arrList.add(nextNum);
                break;
            }
        }

        return resultList;
    }
}
