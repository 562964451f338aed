/*
 * Empty package-private class with no members.
 */
package jp.co.velnelix.Antivirus.apkscan;

class Placeholder {
}
