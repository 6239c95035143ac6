/*
 * Loaded after the Ext JS base adapter: the platform's fixes to it (none needed at present).
 */
