// Stand-in for the host platform: the test framework's assertions, those of JUnit.
package kd.bos.unittest.framework;

import org.junit.Assert;

public class KDAssert extends Assert {
}
