/*
 * Closed set of payment channels offered on the wallet screen.
 */
package com.example.caiyi.ui.recharge;

public enum PayType {
    ALIPAY,
    WECHAT
}
