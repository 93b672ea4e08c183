package com.fenvitor.infra.constant;

/**
 * 渲染软件类型
 */
public class SoftwareType {

    /**
     * Maya
     */
    public static final int MAYA = 1;

    /**
     * 3d Max
     */
    public static final int MAX = 2;

    /**
     * Houdini
     */
    public static final int HOUDINI = 3;

    /**
     * c4d
     */
    public static final int C4D = 4;

    /**
     * clarisse
     */
    public static final int CLARISSE = 5;
    /**
     * Terragen
     */
    public static final int TERRAGEN = 6;

    /**
     * Katana
     */
    public static final int KATANA = 7;

    /**
     * Keyshot
     */
    public static final int KEYSHOT = 10;

    /**
     * Blender
     */
    public static final int BLENDER = 11;

    /**
     * vred
     */
    public static final int VRED = 12;

    /**
     * Vray独立渲染器
     */
    public static final int VRAY = 13;

    /**
     * Unreal Engine
     */
    public static final int UE = 15;


    /**
     * D5
     */
    public static final int D5 = 16;

    /**
     * AE
     */
    public static final int AE = 17;

}
