package com.pribetro.tomatobrowser.net;

/**
 * net request action list(client request action type)
 *
 */
public enum Action {

    SAVE, 

    GET_LIST, 

    GET_SNAPSHOT, 

    DELETE, 

    /**
     * ActionRequest maps no endpoint for SEARCH, GET_LIST_LOCAL or SAVE_SELF_EDIT_NOTE.
     */
    SEARCH, 

    GET_LIST_LOCAL, 

    UPDATE, 

    MULTI_DEL, 

    REPORT,
    
    SAVE_SELF_EDIT_NOTE,
}
