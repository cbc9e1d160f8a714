package settings;

/**
 * The element class of a list setting whose annotation names none: it holds no settings of its own.
 */
public class EmptySettings {
}
