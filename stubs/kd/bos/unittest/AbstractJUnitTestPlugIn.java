// Stand-in for the host platform: a scenario test plug-in run by the host's test runner: one instance runs
// initData() first, then its test methods in @TestMethod order.
package kd.bos.unittest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Assert;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import kd.bos.form.unittest.TestMethod;

@RunWith(AbstractJUnitTestPlugIn.Runner.class)
public abstract class AbstractJUnitTestPlugIn extends Assert {

    public void initData() {
    }

    public static class Runner extends BlockJUnit4ClassRunner {

        private Object plugIn;

        public Runner(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            List<FrameworkMethod> methods = new ArrayList<>(super.computeTestMethods());
            methods.sort(Comparator.comparingInt(m -> m.getAnnotation(TestMethod.class) == null
                    ? Integer.MAX_VALUE : m.getAnnotation(TestMethod.class).value()));
            return methods;
        }

        @Override
        protected Object createTest() throws Exception {
            if (plugIn == null) {
                plugIn = super.createTest();
                ((AbstractJUnitTestPlugIn) plugIn).initData();
            }
            return plugIn;
        }
    }
}
