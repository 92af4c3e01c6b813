// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook.model;

/**
 * A Graph user.
 */
public interface GraphUser extends GraphObject {
}
