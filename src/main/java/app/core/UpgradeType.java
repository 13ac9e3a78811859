package app.core;

/**
 * NONE needs no update, SOFT is optional, HARD is forced.
 */
public enum UpgradeType {
    NONE,        // 不需要更新
    SOFT,        // 軟性更新
    HARD,        // 強制更新
    AUTO
}
