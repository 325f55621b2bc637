// Stand-in for a library type (obfuscated name) that JobTask kinds 2 and 15 only cast to and null-check.
package B;

public interface c {
}
