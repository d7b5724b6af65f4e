package com.pribetro.tomatobrowser.model.item;

/**
 * A top site read from the country's own site table.
 */
public class RemoteNoteItem extends ExtendedNoteItem {
}
