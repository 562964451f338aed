/*
 * A class with no fields and only a no-argument constructor.
 */
package jp.co.velnelix.Antivirus;

class EmptyHolder {
	EmptyHolder() {}
}
