package cn.draritro.example;

import cn.draritro.stub.SunJsseWarmup;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: runs ExampleRun and exits 0 when it went through, 1 when not.
 */
public class Start {

	public static void main(String[] args) {
		SunJsseWarmup.ensure();
		Result result = new JUnitCore().run(ExampleRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("[example] failed: " + failure.getTrace());
		}
		// Exits 0 only when every test in ExampleRun passed, so a script can check the status.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
