/*
 * Screen type with no members of its own; all behaviour comes from BaseActivity.
 */
package com.taltanix.daijia.consumer.xmsudaclient.view;

public class OrderDetailRunning extends BaseActivity {
}
