/*
 * Plain order data holder whose type field is an integer code listed on the field.
 */
package com.taltanix.daijia.consumer.xmsudaclient.data;

/**
 * 订单
 */
public class ShenBuOrder {
    // 0:代驾1:专车2：货运3:跑腿
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
