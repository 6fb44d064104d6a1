package com.alnolix.jpos.services;

/**
 * Constants for the signature helpers in SignatureTools. SignatureTools implements it but names
 * none of its members, so it holds none.
 */
public interface SignatureConst
{
}
