/*
 * Tests each Actions keyword by building fake devices as directories under home, calling the
 * keyword, then reading the files that the adb commands left in those directories. The @Before
 * method runs before every test, so each one starts with no devices and an empty shared error
 * list. Tests also check the return values and the messages recorded in KeywordUtil.errors,
 * including lookup failures and timeouts.
 */
package lorreZa

import com.kms.katalon.core.util.KeywordUtil
import org.junit.Before
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertNull

/**
 * Runs the keywords against the adb stand-in in stubs/, which the build puts first on PATH; its
 * devices live under ADB_STUB_HOME, emptied before each test.
 */
class ActionsTest {

	/**
	 * ADB_STUB_HOME must be set, because new File(null) throws a NullPointerException while the
	 * test instance is being built.
	 */
	File home = new File(System.getenv('ADB_STUB_HOME'))
	Actions actions = new Actions()

	@Before
	void noDevicesNoErrors() {
		// Removes the whole tree, so devices made by an earlier test cannot match a model lookup
		// in this one.
		home.deleteDir()
		// errors is a static list shared by every test, so the exact-list assertions would see
		// earlier messages without this.
		KeywordUtil.errors.clear()
	}

	/**
	 * The directory name is the device serial, and its model file holds the text that the model
	 * lookup compares against.
	 */
	void device(String serial, String model) {
		new File(home, serial).mkdirs()
		new File(home, "${serial}/model").text = model
	}

	String state(String serial, String file) {
		def state = new File(home, "${serial}/${file}")
		// Null means the keyword never wrote this file, which tests use to show that a device was
		// left untouched.
		state.exists() ? state.text.trim() : null
	}

	void ring(String serial, String number) {
		"adb -s ${serial} emu gsm call ${number}".execute().waitFor()
	}

	@Test
	void makeCallDialsFromTheNamedDevice() {
		device('emulator-5554', 'Pixel 6')
		assertEquals(0, actions.makeCall('5551234', 'Pixel 6', 0))
		assertEquals('2', state('emulator-5554', 'call_state'))
		assertEquals('5551234', state('emulator-5554', 'number'))
	}

	@Test
	void makeCallConnectedDeviceDialsFromTheOnlyDevice() {
		device('emulator-5554', 'Pixel 6')
		assertEquals(0, actions.makeCallConnectedDevice('5551234'))
		assertEquals('2', state('emulator-5554', 'call_state'))
		assertEquals('5551234', state('emulator-5554', 'number'))
	}

	@Test
	void acceptCallAnswersTheRingingNamedDevice() {
		device('emulator-5554', 'Pixel 6')
		ring('emulator-5554', '5550000')
		// acceptCall returns null even when it succeeds, so the empty error list is what shows
		// success here.
		assertNull(actions.acceptCall(1, 'Pixel 6', 0))
		assertEquals('2', state('emulator-5554', 'call_state'))
		assertEquals([], KeywordUtil.errors)
	}

	@Test
	void acceptCallConnectedDeviceAnswersTheOnlyDevice() {
		device('emulator-5554', 'Pixel 6')
		ring('emulator-5554', '5550000')
		assertNull(actions.acceptCallConnectedDevice(1))
		assertEquals('2', state('emulator-5554', 'call_state'))
		assertEquals([], KeywordUtil.errors)
	}

	@Test
	void endCallHangsUpOnTheNamedDevice() {
		device('emulator-5554', 'Pixel 6')
		actions.makeCall('5551234', 'Pixel 6', 0)
		assertEquals(0, actions.endCall('Pixel 6', 0))
		assertEquals('0', state('emulator-5554', 'call_state'))
	}

	@Test
	void endCallConnectedDeviceHangsUpOnTheOnlyDevice() {
		device('emulator-5554', 'Pixel 6')
		actions.makeCallConnectedDevice('5551234')
		assertEquals(0, actions.endCallConnectedDevice())
		assertEquals('0', state('emulator-5554', 'call_state'))
	}

	@Test
	void flightModeSwitchesAirplaneModeOnAndOff() {
		device('emulator-5554', 'Pixel 6')
		assertEquals(0, actions.flightMode(true, 'Pixel 6', 0))
		assertEquals('1', state('emulator-5554', 'airplane_mode_on'))
		assertEquals('android.intent.action.AIRPLANE_MODE state=true', state('emulator-5554', 'broadcast'))
		assertEquals(0, actions.flightMode(false, 'Pixel 6', 0))
		assertEquals('0', state('emulator-5554', 'airplane_mode_on'))
		assertEquals('android.intent.action.AIRPLANE_MODE state=false', state('emulator-5554', 'broadcast'))
	}

	@Test
	void lookupMarksNoDeviceAndNoMatchingModel() {
		// No devices exist yet, so this call records the first message.
		assertNull(actions.makeCall('5551234', 'Pixel 6', 1))
		device('emulator-5554', 'SM-G991B')
		assertNull(actions.endCall('Pixel 6', 0))
		actions.acceptCall(-1, 'Pixel 6', 0)
		assertEquals(['No devices connected or found', 'Device name Pixel 6 not found',
				'Device name Pixel 6 not found'], KeywordUtil.errors)
		assertNull(state('emulator-5554', 'call_state'))
	}

	@Test
	void lookupMatchesModelIgnoringCaseEitherWayRound() {
		device('emulator-5554', 'Pixel 6')
		// 'PIXEL' is contained in 'Pixel 6', and 'Pixel 6' is contained in 'pixel 6 pro', so both
		// calls reach emulator-5554.
		actions.makeCall('5551234', 'PIXEL', 0)
		assertEquals('5551234', state('emulator-5554', 'number'))
		actions.makeCall('5559999', 'pixel 6 pro', 0)
		assertEquals('5559999', state('emulator-5554', 'number'))
		assertEquals([], KeywordUtil.errors)
	}

	@Test
	void nthPicksTheSecondOfTwoSameModelDevices() {
		device('emulator-5554', 'Pixel 6')
		device('emulator-5556', 'Pixel 6')
		device('emulator-5558', 'SM-G991B')
		ring('emulator-5556', '5550000')
		// The index counts only matching models and starts at 0: 'Pixel 6' with index 1 picks
		// emulator-5556, and SM-G991B is skipped.
		assertNull(actions.acceptCall(1, 'Pixel 6', 1))
		assertEquals(0, actions.makeCall('5551234', 'Pixel 6', 1))
		assertEquals('5551234', state('emulator-5556', 'number'))
		assertNull(state('emulator-5554', 'call_state'))
	}

	@Test
	void acceptTimesOutWhenNoCallRings() {
		device('emulator-5554', 'Pixel 6')
		assertNull(actions.acceptCall(-1, 'Pixel 6', 0))
		assertNull(actions.acceptCallConnectedDevice(-1))
		// List times 2 expects one timeout message from each of the two calls.
		assertEquals(['Call not received and accept operation timedout'] * 2, KeywordUtil.errors)
		assertNull(state('emulator-5554', 'call_state'))
	}
}
