package brivolin;

/**
 * Defines the operating system we are running on.
 */
public enum OperatingSystem 
{
    Windows,
    Mac,
    Unknown
}
