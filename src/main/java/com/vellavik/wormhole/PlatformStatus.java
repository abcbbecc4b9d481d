/*
 * Result codes sent to Unity as the "Status" field of callback JSON; each constant carries a fixed
 * integer from 0 to 15, read through getCode.
 */
package com.vellavik.wormhole;

public enum PlatformStatus {
    SUCCESS(0),     // success
    INIT_FAIl(1),
    LOGIN_FAIL(2),
    PAY_FAIL(3),
    PAY_CANCAL(4),
    PAY_SUBMIT_ORDER(5),
    LOGIN_CANCAL(6),
    SESSION_INVALID(7),
    REQUEST_ORDER_FAIL(8),
    
    REQUEST_ORDER_CANCEL(9),
    Logout_Fail(10), 
    Destroy_Fail(11),
    Switch_Account_Fail(12),
    Switch_Account_Cancel(13),
    Register_Guest_Account_Fail(14),
    Register_Guest_Account_Cancel(15);
    
    private int m_code;
    PlatformStatus(int code) {
        m_code = code;
    }
    
    public int getCode() {
        return m_code;
    }
    
}
