/*
 * Declares an empty public interface in the EFT package, with no members.
 */
package com.alnolix.eft;

public interface Downloader {
}
