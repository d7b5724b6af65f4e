/*
 * Chooses which account endpoint UserApi opens in its constructor.
 */
package com.pribetro.tomatobrowser.net;

public enum UserAction {
  LOGIN, REGISTER, DELETE, CHECK;
}
