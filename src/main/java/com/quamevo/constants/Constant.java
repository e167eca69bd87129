package com.quamevo.constants;

/**
 * 常量
 */
public final class Constant {
    /**
     * Uc信息获取地址
     */
    public static final String UC_URL = "http://uc.game.example/index.php?";
    /**
     * 简写
     */
    public static final String GAME_NAME_SIMPLE = ".hjsgtw";
}
