package net.torvotra.ae2_texture_updater.message;

/**
 * LogScreen filters and colours by the lower-case form of these names.
 */
public enum MessageType {
    INFO, // 信息
    SUCCESS, // 成功
    WARNING, // 警告
    ERROR // 错误
}
