/*
 * Empty marker type with no fields, so only its class carries meaning.
 */
package com.evvania.app.event;

public class InListRefresh {
}
