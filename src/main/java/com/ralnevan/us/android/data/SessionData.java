package com.ralnevan.us.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a login or registration gives the SDK besides the credentials: the signed-in user, its id
 * and the system messages the server wants shown after login (an empty list when there are none).
 */
public class SessionData {

    public MBUUser user;

    public String userId;

    public List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
}
