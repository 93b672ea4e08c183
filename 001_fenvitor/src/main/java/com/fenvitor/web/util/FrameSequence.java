/*
 * Holds one frame range (start, end, step) with an optional sub-task chunk size and key-frame set,
 * and expands it into frame numbers or "first-last" range strings. toEnumSet is the base
 * expansion. toStrEnumSet and aeToStrEnumSet sort its result, cut it into chunks, drop key frames
 * and pass each chunk to parseString, which collapses consecutive runs through
 * FrameUtil.getSerialNumList. The two string methods differ in how they chunk: toStrEnumSet uses
 * fixed-size pieces, aeToStrEnumSet aims at a number of pieces. parseString reads the shared
 * keyFrame, so both chunking paths first replace a null or empty set with a fresh one.
 */
package com.fenvitor.web.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public final class FrameSequence {

    private static final Logger log = LoggerFactory.getLogger(FrameSequence.class);
    /**
     * 起始帧
     */
    private Integer start;
    /**
     * 结束帧
     */
    private Integer end;
    /**
     * 步长如1:3，步长为3
     */
    private Integer step;
    /**
     * 切帧
     */
    private Integer subFrame;
    /**
     * 完整帧范围
     */
    private String frameRange;

    /**
     * Frames left out of the range strings; a key frame splits a run, e.g. removing 6 from 5..8
     * yields "5-5" and "7-8".
     */
    private Set<Integer> keyFrame;

    /**
     * Beyond step 0, the step sign must match the direction: 1-10 with step 3 passes, 10-1 with
     * step 3 fails.
     */
    public boolean check() {
        return step == 0 || (step >= 1 && start <= end) || (step <= -1 && start >= end);
    }

    /**
     * 枚举起止帧列表
     *
     */
    public Set<Integer> toEnumSet() {
        // Walks from start toward end by step and includes end only when it is hit exactly: 1..10
        // step 3 gives {1,4,7,10}, 10..1 step -3 gives {10,7,4,1}, 1..9 step 3 gives {1,4,7}.
        Set<Integer> set = new HashSet<Integer>();
        if (step == 0) {
            set.add(start);
        } else {
            if (step > 0) {
                for (int i = start; i <= end; i += step) {
                    set.add(i);
                }
            } else {
                for (int i = start; i >= end; i += step) {
                    set.add(i);
                }
            }
        }

        return set;
    }

    /**
     * 获取帧序列个数 (自增间隔的倍数，尝试增加1次，判断增加后的值是否小于结束帧)
     *
     */
    public int size() {
        // Counts the iterations toEnumSet would make without building a set, e.g. 1..10 step 3
        // gives 4.
        int size = 0;
        if (step == 0) {
            size = 1;
        } else {
            if (step > 0) {
                for (int i = start; i <= end; i += step) {
                    size++;
                }
            } else {
                for (int i = start; i >= end; i += step) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Chunked output needs needParse and more than one frame; otherwise every frame becomes its
     * own "t-t", so 3..5 with step 1 and no subFrame gives "3-3","4-4","5-5".
     */
    public Set<String> toStrEnumSet() {
        Set<String> subFrameSet = new HashSet<>();
        List<Integer> toEnumList = toEnumSet().stream().sorted().collect(Collectors.toList());
        // Step 0 stands for the single frame start, returned as one "start-start" entry.
        if (step == 0) {
            subFrameSet.add(start + FrameUtil.DASH + start);
            return subFrameSet;
        }
        log.info("C4D 转化为 set 帧序列集合：{}， this.step：{}", toEnumList, step);

        if (this.needParse() && toEnumList.size() > 1) {
            // 切帧且 步长等于 1 存在并行渲染
            return this.parseArray(toEnumList);
        }

        // 未切帧或步长不等于1，逐帧输出
        toEnumSet().forEach(t -> subFrameSet.add(t + FrameUtil.DASH + t));
        return subFrameSet;
    }

    /**
     * Has no needParse gate, so it always chunks by piece count; a subFrame of 1 yields the whole
     * sorted range as one chunk.
     */
    public Set<String> aeToStrEnumSet() {
        List<Integer> toEnumList = toEnumSet().stream().sorted().collect(Collectors.toList());
        log.info("AE 转化为 set 帧序列集合：{}, FrameSequence:{}", toEnumList, this);
        return this.aeParseArray(toEnumList);
    }


    /**
     * AE 解析
     *
     * 与C4D 切帧拆分不同
     */
    private Set<String> aeParseArray(List<Integer> toEnumList) {

        log.info("进入AE转化数组");
        if (this.keyFrame == null || this.keyFrame.size() == 0) {
            this.keyFrame = new HashSet<>();
        }

        Set<String> resultSet = new HashSet<>();
        final List<List<Integer>> splitBySubFrame = this.aeSplitEnumBySubFrame(toEnumList);
        log.info("splitBySubFrame:{}", splitBySubFrame);
        for (List<Integer> integerList : splitBySubFrame) {
            resultSet.addAll(this.parseString(integerList));
        }
        return resultSet;

    }


    /**
     * Cuts the sorted frames into pieces of subFrame frames: 1..10 with subFrame 4 gives
     * [1-4],[5-8],[9,10], hence "1-4","5-8","9-10".
     */
    private Set<String> parseArray(List<Integer> toEnumList) {

        log.info("进入C4D转化数组");
        if (this.keyFrame == null || this.keyFrame.size() == 0) {
            this.keyFrame = new HashSet<>();
        }

        final List<List<Integer>> splitSubFrameList = this.splitEnumBySubFrame(toEnumList);
        log.info("splitSubFrameList: {} ", splitSubFrameList);
        Set<String> resultSet = new HashSet<>();
        for (List<Integer> integerList : splitSubFrameList) {
            List<Integer> collect = integerList
                    .stream()
                    .filter(i -> !keyFrame.contains(i))
                    .collect(Collectors.toList());
            log.info("collect: {}", collect);
            resultSet.addAll(this.parseString(collect));
        }
        return resultSet;

    }


    /**
     * C4D 切帧拆分
     */
    private List<List<Integer>> splitEnumBySubFrame(List<Integer> toEnumList) {
        return Lists.partition(toEnumList, this.subFrame);
    }

    /**
     * AE 切帧拆分
     *
     */
    private List<List<Integer>> aeSplitEnumBySubFrame(List<Integer> toEnumList) {
        if (this.subFrame == 1) {
            return Lists.partition(toEnumList, toEnumList.size());
        }

        return splitAeEnum(toEnumList);

    }

    /**
     * Aims at subFrame chunks: 80 frames with subFrame 8 give length 10 and exactly 8 chunks. When
     * rounding leaves extra chunks, the last two are joined: 10 frames with subFrame 4 give length
     * 2 and five chunks, returned as [1,2],[3,4],[5,6],[7,8,9,10].
     */
    private List<List<Integer>> splitAeEnum(List<Integer> toEnumList) {
        // Integer division, so leftover frames form one short extra partition; fewer frames than
        // subFrame give partitions of one frame.
        int length =  Math.max(1, toEnumList.size() / this.subFrame);

        List<List<Integer>> partition = Lists.partition(toEnumList, length);
        if (partition.size() <= this.subFrame){
            return partition;
        }

        List<List<Integer>> subList = new ArrayList<>();
        for (int i = 0; i < partition.size() - 2; i++) {
            subList.addAll(Collections.singleton(partition.get(i)));
        }

        // 取出最后一个拆分帧列表，与倒数第二个合并
        List<Integer> lastSplitList = partition.get(partition.size() - 1);
        // Same element as partition.get(size - 2), the second-to-last chunk.
        List<Integer> secondLast = partition.subList(partition.size() - 2,  partition.size() - 1).get(0);
        List<Integer> newLast = new ArrayList<>();
        newLast.addAll(secondLast);
        newLast.addAll(lastSplitList);
        subList.addAll(Collections.singleton(newLast));

        return subList;
    }

    /**
     * After key frames are removed, each consecutive run becomes "first-last" and a lone frame
     * "n-n", so [1,2,3,5] gives "1-3" and "5-5". Relies on keyFrame being non-null, which both
     * chunking paths ensure before calling.
     */
    public Set<String> parseString(List<Integer> partition){

        Set<String> resultSet = new HashSet<>();
        Set<Integer> keyFrame = this.keyFrame;
        // 去除关键帧
        List<Integer> collect = partition
                .stream()
                .filter(i -> !keyFrame.contains(i))
                .collect(Collectors.toList());

        List<List<Integer>> serialNumList = FrameUtil.getSerialNumList(collect);

        for (List<Integer> list : serialNumList) {

            // A chunk made only of key frames comes back from getSerialNumList as one empty run,
            // skipped here.
            if (list.size() <= 0) {
                continue;
            }

            if (list.size() > 1) {
                resultSet.add(String.valueOf(list.get(0)) + FrameUtil.DASH + String.valueOf(list.get(list.size() - 1)));
            } else {
                resultSet.add(String.valueOf(list.get(0)) + FrameUtil.DASH + String.valueOf(list.get(0)));
            }
        }

        return resultSet;

    }

    /**
     * Chunking requires a subFrame above 1 and a step of exactly 1; other steps fall back to
     * per-frame output.
     */
    private boolean needParse() {
        return this.hasFrame() && this.subFrame > 1 && this.step == 1;
    }

    private boolean hasFrame() {
        return this.subFrame != null;
    }

}
