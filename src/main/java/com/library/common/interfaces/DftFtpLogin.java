package com.library.common.interfaces;

/**
 * FTP测试用账户
 */
public interface DftFtpLogin {
    String hostname = "192.168.0.154";
    int port = 21;
    String username = "test";
    String password = "YOUR_FTP_PASSWORD";
}
