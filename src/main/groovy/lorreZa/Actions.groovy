/*
 * Drives phone calls and airplane mode on Android devices or emulators by running adb commands as
 * local processes, mostly exposed as Katalon keywords. Each method that takes a device name first
 * resolves it through getDeviceId or getDeviceIda. Those list the connected device serials and
 * keep the ones whose model matches the name, and the caller then picks one serial by the nth
 * index. Variants without a name send adb commands with no -s serial. Accepting a call polls once
 * a second through isIncomingCall, which both detects the ringing state and answers it with a call
 * keyevent.
 */
package lorreZa

import com.kms.katalon.core.annotation.Keyword
import com.kms.katalon.core.util.KeywordUtil

public class Actions {

	/**
	 * To make a call - Pass parameters
	 * @param toMobileNo number to be called
	 * @param deviceName name of the emulator or device that makes the call
	 * @param nthSameNameDevice index of the device if names are same
	 */
	@Keyword
	def makeCall(String toMobileNo, String deviceName, int nthSameNameDevice) {
		// deviceId is either a list of matching serials or one of two sentinel strings: '0' means
		// no devices and '1' means no model matched. The checks below compare against those
		// sentinels.
		def deviceId = getDeviceId(deviceName)

		if (deviceId.equals("0")) {
			return KeywordUtil.markError("No devices connected or found")
		}

		if (deviceId.equals("1")) {
			return KeywordUtil.markError("Device name ${deviceName} not found")
		}

		// nthSameNameDevice indexes the matching serials in adb devices order, so two matching
		// emulators take index 0 or 1. ACTION_CALL dials the number directly, and the result is
		// the adb process exit code from waitFor.
		def process = ("adb -s ${deviceId[nthSameNameDevice]} shell am start -a android.intent.action.CALL -d tel:" + toMobileNo).execute()

		return process.waitFor()
	}

	/**
	 * To make a call - Connected devices
	 * @param toMobileNo number to be called
	 */
	@Keyword
	def makeCallConnectedDevice(String toMobileNo) {
		// Without -s, adb targets its single connected device.
		def process = ("adb shell am start -a android.intent.action.CALL -d tel:" + toMobileNo).execute()
		return process.waitFor()
	}

	/**
	 * To accept incoming call - Pass parameters
	 * @param waitSecs seconds to wait for the call, 0 means 30
	 * @param deviceName name of the emulator or device
	 * @param nthSameNameDevice index of the device if names are same
	 */
	@Keyword
	def acceptCall(int waitSecs, String deviceName, int nthSameNameDevice) {
		println(deviceName)
		// getDeviceIda resolves the name with the same steps and sentinels as getDeviceId.
		def deviceId = getDeviceIda(deviceName)

		if (deviceId.equals("0")) {
			return KeywordUtil.markError("No devices connected or found")
		}

		if (deviceId.equals("1")) {
			return KeywordUtil.markError("Device name ${deviceName} not found")
		}

		println(deviceId)

		def callAccepted = false

		// If wait time is 0, then use 30 secs wait time
		if (waitSecs == 0) {
			waitSecs = 30
		}

		// Each pass sleeps one second before checking, and the loop runs while waitSecs is at
		// least 0. So 30 gives 31 checks over about 31 seconds. A negative value skips the loop
		// and goes straight to the timeout error.
		while (!callAccepted && waitSecs >= 0) {
			println(waitSecs)
			Thread.sleep(1000)
			waitSecs--

			if(isIncomingCall(deviceId[nthSameNameDevice])) {
				callAccepted = true
			}
		}

		if (!callAccepted) {
			return KeywordUtil.markError("Call not received and accept operation timedout")
		}

		// null signals success. The lookup and timeout paths instead return whatever markError
		// returns.
		return null
	}

	/**
	 * To end a phone call - Pass parameters
	 * @param deviceName parameter name of the emulator or device
	 * @param nthSameNameDevice index of the device if names are same
	 */
	@Keyword
	def endCall(String deviceName, int nthSameNameDevice) {
		def deviceId = getDeviceId(deviceName)

		if (deviceId.equals("0")) {
			return KeywordUtil.markError("No devices connected or found")
		}

		if (deviceId.equals("1")) {
			return KeywordUtil.markError("Device name ${deviceName} not found")
		}

		// Sends the end-call key to the chosen device and returns the adb exit code.
		def process = "adb -s ${deviceId[nthSameNameDevice]} shell input keyevent KEYCODE_ENDCALL".execute()

		return process.waitFor()
	}

	/**
	 * To end a phone call - Connected device
	 */
	@Keyword
	def endCallConnectedDevice() {
		def process = "adb shell input keyevent KEYCODE_ENDCALL".execute()

		return process.waitFor()
	}

	/**
	 * To accept incoming call - Connected devices
	 * @param waitSecs seconds to wait for the call, 0 means 30
	 */
	@Keyword
	def acceptCallConnectedDevice(int waitSecs) {
		def callAccepted = false

		// If wait time is 0, then use 30 secs wait time
		if (waitSecs == 0) {
			waitSecs = 30
		}

		// Same timing as in acceptCall: 30 seconds gives 31 one-second checks, and a negative
		// value gives none.
		while (!callAccepted && waitSecs >= 0) {
			println(waitSecs)
			Thread.sleep(1000)
			waitSecs--

			if(isIncomingCallConnectedDevice()) {
				callAccepted = true
			}
		}

		if (!callAccepted) {
			return KeywordUtil.markError("Call not received and accept operation timedout")
		}

		return null
	}

	/**
	 * To ON/Off flight mode, Airplane mode - Pass parameters
	 * @param mode ON/Off (true/False)
	 * @param deviceName parameter name of the emulator or device
	 * @param nthSameNameDevice index of the device if names are same
	 */
	def flightMode(boolean mode, String deviceName, int nthSameNameDevice) {
		def deviceId = getDeviceId(deviceName)

		if (deviceId.equals("0")) {
			return KeywordUtil.markError("No devices connected or found")
		}

		if (deviceId.equals("1")) {
			return KeywordUtil.markError("Device name ${deviceName} not found")
		}

		// Writes the global airplane_mode_on setting as 1 or 0 first. The broadcast below then
		// sends the matching state extra.
		def command = mode == true? "adb -s ${deviceId[nthSameNameDevice]} shell settings put global airplane_mode_on 1":
				"adb -s ${deviceId[nthSameNameDevice]} shell settings put global airplane_mode_on 0"

		try {
			def process = command.execute()
			process.waitFor()

			command = mode == true? "adb -s ${deviceId[nthSameNameDevice]} shell am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true": "adb -s ${deviceId[nthSameNameDevice]} shell am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false"

			process = command.execute()

			// The returned value is the exit code of the broadcast only, not of the settings
			// write.
			return process.waitFor()
		}

		catch (SecurityException se) {
			// A SecurityException while starting either process yields null instead of an exit
			// code.
			return null
		}
	}

	/**
	 * Check for incoming call - Pass parameters
	 * @param deviceId id of the emulator or device
	 */
	boolean isIncomingCall(String deviceId) {
		// The pipe and grep are passed as arguments to adb shell, so the filtering runs on the
		// device.
		def process = "adb -s ${deviceId} shell dumpsys telephony.registry | grep 'mCallState'".execute()
		process.waitFor()

		// Only the ringing state, mCallState=1, triggers the answer keyevent; any other state
		// returns false without sending a key.
		if(process.text.contains("mCallState=1")) {
			// If in RINGING state, accept the call, Simulating that human accepted the call
			def exeAccept = "adb -s ${deviceId} shell input keyevent KEYCODE_CALL".execute()
			exeAccept.waitFor()
			return true
		}
		return false
	}

	/**
	 * Check for incoming call - Connected device
	 */
	boolean isIncomingCallConnectedDevice() {
		def process = "adb shell dumpsys telephony.registry | grep 'mCallState'".execute()
		process.waitFor()

		if(process.text.contains("mCallState=1")) {
			// If in RINGING state, accept the call, Simulating that human accepted the call
			def exeAccept = "adb shell input keyevent KEYCODE_CALL".execute()
			exeAccept.waitFor()
			return true
		}
		return false
	}

	/**
	 * Get Devices Emulators Id's for make and accept call
	 * @param deviceName model name to look for
	 */
	def getDeviceId(String deviceName) {
		// Run the process command to get the connected devices and their IDs
		def process = "adb devices".execute()

		// Output is read to the end before waitFor, so the process is not left blocked on a full
		// output buffer.
		def adbOutput = process.text.trim()
		process.waitFor()

		// Parse the process output to extract the device IDs
		def deviceIds = []
		adbOutput.eachLine { line ->
			if (line.contains("device") && !line.startsWith("List")) {
				def parts = line.split("\\s+")
				if (parts.length > 1 && parts[1] == "device") {
					deviceIds << parts[0]
				}
			}
		}

		// There is no devices connected, Error, unable to connect devices. Return 0;
		if (deviceIds.size() <= 0) return '0'

		// Query each device for its model
		def matchingDeviceIds = []
		deviceIds.each { deviceId ->
			def modelProcess = "adb -s $deviceId shell getprop ro.product.model".execute()
			def model = modelProcess.text.trim()

			// Compare the model name with the provided deviceName
			if (model.equalsIgnoreCase(deviceName) || model.toLowerCase().contains(deviceName.toLowerCase()) || deviceName.toLowerCase().contains(model.toLowerCase())) {
				matchingDeviceIds.add(deviceId)
			}
		}

		// Returns the matches in adb devices order, or the string '1' when devices are connected
		// but none matches.
		if (matchingDeviceIds.size() > 0) {
			return matchingDeviceIds
		} else {
			return '1'
		}
	}

	/**
	 * Get Devices Emulators Id's for make and accept call
	 * @param deviceName model name to look for
	 */
	def getDeviceIda(String deviceName) {
		// Run the process command to get the connected devices and their IDs
		def process = "adb devices".execute()

		// Same steps and sentinels as getDeviceId, line for line; acceptCall calls this copy.
		def adbOutput = process.text.trim()
		process.waitFor()

		// Parse the process output to extract the device IDs
		def deviceIds = []
		adbOutput.eachLine { line ->
			if (line.contains("device") && !line.startsWith("List")) {
				def parts = line.split("\\s+")
				if (parts.length > 1 && parts[1] == "device") {
					deviceIds << parts[0]
				}
			}
		}

		// There is no devices connected, Error, unable to connect devices. Return 0;
		if (deviceIds.size() <= 0) return '0'

		// Query each device for its model
		def matchingDeviceIds = []
		deviceIds.each { deviceId ->
			def modelProcess = "adb -s $deviceId shell getprop ro.product.model".execute()
			def model = modelProcess.text.trim()

			// Compare the model name with the provided deviceName
			if (model.equalsIgnoreCase(deviceName) || model.toLowerCase().contains(deviceName.toLowerCase()) || deviceName.toLowerCase().contains(model.toLowerCase())) {
				matchingDeviceIds.add(deviceId)
			}
		}

		if (matchingDeviceIds.size() > 0) {
			return matchingDeviceIds
		} else {
			return '1'
		}
	}
}
