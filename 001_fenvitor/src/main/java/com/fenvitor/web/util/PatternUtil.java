/*
 * Parses frame-range strings of the form start-end:step into FrameSequence objects and checks
 * strings against fixed integer and phone-number patterns. Each validator rejects blank input with
 * IllegalArgumentException before matching.
 */
package com.fenvitor.web.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatternUtil {

    private static final Logger log = LoggerFactory.getLogger(PatternUtil.class);
    /**
     * Used with matches(), so the whole string must be an optional minus sign followed by digits;
     * "-12" passes, "1.5" fails, and long digit runs pass without any range check.
     */
    private final static Pattern P_INTEGER = Pattern.compile("^-?\\d+");
    private final static Pattern P_UNSIGN_INTEGER = Pattern.compile("^\\d+");
    /**
     * Accepts exactly 11 digits whose first is 1 and second is 3, 5 or 8.
     */
    private final static Pattern P_PHONE = Pattern.compile("^[1][358][0-9]{9}$");//电话
    /**
     * 帧序列的正则表达式
     * <pre>
     *     测试样例：2-1:-1; 12-1:20; 4-2; 5-6; 12-34:2
     * start-end:step
     * -start-end:step
     * </pre>
     */
    private final static Pattern P_FRAME = Pattern.compile("^(-*)(\\d+)-(-*)(\\d+)(:)(-*)(\\d+)$");

    public static FrameSequence frameSequence(String frame){
        // The pattern requires a colon, so a missing step becomes 1: "4-2" is parsed as "4-2:1".
        if (!frame.contains(":")){
            frame = frame + ":1";
        }
        FrameSequence frameSequence = new FrameSequence();

        Matcher m = P_FRAME.matcher(frame);
        // If the string does not match, the FrameSequence is returned with none of its setters
        // called.
        if (m.find()){
            //第1、2组：start
            if (StringUtils.isBlank(m.group(1))){
                frameSequence.setStart(Integer.valueOf(m.group(2)));
            }else {
                // Any number of leading dashes means negative, so "--3-5:1" gives start -3.
                frameSequence.setStart(-Integer.parseInt(m.group(2)));
            }

            //第3、4组：end
            if (StringUtils.isBlank(m.group(3))){
                frameSequence.setEnd(Integer.valueOf(m.group(4)));
            }else {
                frameSequence.setEnd(-Integer.parseInt(m.group(4)));
            }

            //第5、6、7组：step
            if (StringUtils.isNotBlank(m.group(5))){
                if (StringUtils.isBlank(m.group(6))){
                    frameSequence.setStep(Integer.valueOf(m.group(7)));
                }else {
                    frameSequence.setStep(-Integer.parseInt(m.group(7)));
                }
            }
        }

        return frameSequence;
    }

    /**
     * Parses as above, then attaches subFrame and keyFrame unchanged.
     */
    public static FrameSequence frameSequence(String frame, Integer subFrame, Set<Integer> keyFrame){
        FrameSequence frameSequence = frameSequence(frame);
        frameSequence.setSubFrame(subFrame);
        frameSequence.setKeyFrame(keyFrame);
        return frameSequence;
    }

    public static boolean isInteger(String arg){
        if (StringUtils.isBlank(arg)){
            throw new IllegalArgumentException("arg 参数不能为空！");
        }
        return P_INTEGER.matcher(arg).matches();
    }

    public static boolean isUnsignInteger(String arg){
        if (StringUtils.isBlank(arg)){
            throw new IllegalArgumentException("arg 参数不能为空！");
        }
        return P_UNSIGN_INTEGER.matcher(arg).matches();
    }


    public static boolean isPhone(String arg){
        if (StringUtils.isBlank(arg)){
            throw new IllegalArgumentException("arg 参数不能为空！");
        }
        return P_PHONE.matcher(arg).matches();
    }

}
