package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.bean.VTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskRulesTest {
    private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());

    /** Like the app's DeleteTask: its own field is set after VTask's constructor. */
    class Job extends VTask<Void, Integer> {
        final String owner;

        Job(String owner) {
            this.owner = owner;
        }

        @Override
        protected void doPre() {
            steps.add("pre:" + owner + ":" + SystemUtils.isInMainThread());
        }

        @Override
        protected Integer doBackground(Void params) {
            steps.add("background:" + SystemUtils.isInMainThread());
            return 42;
        }

        @Override
        protected void doPost(Integer result) {
            steps.add("post:" + result + ":" + SystemUtils.isInMainThread());
        }
    }

    private void runMainUntil(int size) throws InterruptedException {
        for (int i = 0; i < 500 && steps.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void vtaskStartsItselfAndRunsPreBackgroundPostInOrder() throws Exception {
        new Job("album");
        assertTrue(steps.isEmpty());
        runMainUntil(3);
        assertEquals(Arrays.asList("pre:album:true", "background:false", "post:42:true"), steps);
    }

    @Test
    public void vrunnableEndsAfterVrunEvenWhenItThrows() throws Exception {
        for (final boolean fail : new boolean[]{false, true}) {
            final CountDownLatch done = new CountDownLatch(1);
            new VRunnable("test_" + fail) {
                @Override
                public void vrun() {
                    steps.add("vrun:" + fail);
                    if (fail) {
                        throw new IllegalStateException("step failed");
                    }
                }

                @Override
                protected void onEnd() {
                    steps.add("end:" + fail);
                    done.countDown();
                }
            }.start();
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        assertEquals(Arrays.asList("vrun:false", "end:false", "vrun:true", "end:true"), steps);
    }

    @Test
    public void itemTaskPostsOnlyTheLatestStart() throws Exception {
        VItemTask<String, String> task = new VItemTask<String, String>(VItemTask.obtainGroupName()) {
            @Override
            protected String doBackground(String item) {
                return item;
            }

            @Override
            protected void doPost(String result) {
                steps.add(result);
            }
        };
        task.start("first");
        task.start("second");
        runMainUntil(1);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("second"), steps);
    }
}
