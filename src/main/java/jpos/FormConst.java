package jpos;

/**
 * Constants of the Form device. The Form services implement it; no constant of its own is
 * named yet.
 */
public interface FormConst {
}
