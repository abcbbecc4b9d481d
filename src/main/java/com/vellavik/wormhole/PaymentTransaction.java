/*
 * Data holder for one purchase, with product details, order id and game info; m_status is meant
 * for the STATUS_ codes and m_state for the STATE_ steps 0 to 3.
 */
package com.vellavik.wormhole;

public class PaymentTransaction {
	public static final int STATUS_SUCCESSFUL = 1;
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_PENDING = -1;

	public static final int STATE_READY = 0;
	public static final int STATE_PAY = 1;
	public static final int STATE_CONFIRM = 2;
	public static final int STATE_FINISHED = 3;

	public String m_productId;
	public String m_name;
	public String m_desc;
	public String m_price;
	public int m_count;
	public int m_status;
	public int m_state;
	public int m_tryConfirmCount;
	public boolean m_sync;
	public String m_orderId;
	public String m_gameInfo;
}
