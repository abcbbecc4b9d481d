// Stand-in for the publisher's tool list: the keys of the web account Bundle.
package com.aldatia.niceplaytoollist;

public enum AldaTiaToolKeys {
	Account, Password
}
