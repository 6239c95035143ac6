/*
 * Loaded after Ext JS: the platform's fixes to it (none needed at present).
 */
