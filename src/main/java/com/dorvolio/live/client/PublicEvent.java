package com.dorvolio.live.client;

import java.util.List;
import java.util.Map;

/**
 * Public event Item.
 */
public interface PublicEvent {
    String getId();

    PublicEventType getType();

    String getTitle();

    List<User> getUsers();

    String getStatus();
    
    /**
     * The date stays a raw string, and no format is imposed here.
     */
    String getDate();

    /**
     * @return extra (non mandatory) parameters. May be null if no extra parameters provided in request.
     */
    Map<String, Object> getExtraParams();
}
