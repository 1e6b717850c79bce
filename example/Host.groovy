/*
 * Example that does the host's part: reads katalon-plugin.json from the class path, creates each
 * keyword class it lists, and calls the method named on the command line with the remaining
 * arguments converted to that method's parameter types. Prints what the method returned and the
 * errors marked through KeywordUtil.
 * Usage: Host METHOD [ARGUMENT...], e.g. Host makeCall 5551234 "Pixel 6" 0
 */
import com.kms.katalon.core.util.KeywordUtil
import groovy.json.JsonSlurper

def plugin = new JsonSlurper().parse(getClass().getResource('/katalon-plugin.json'))
def name = args[0]
def arguments = args.drop(1)

plugin.keywords.each { className ->
	def keywords = Class.forName(className).newInstance()
	def method = keywords.class.methods.find { it.name == name && it.parameterTypes.length == arguments.length }
	if (method == null) {
		println("${className} has no method ${name} taking ${arguments.length} arguments")
		return
	}
	def values = [method.parameterTypes.toList(), arguments.toList()].transpose().collect { type, value ->
		type == int ? Integer.parseInt(value) : type == boolean ? Boolean.parseBoolean(value) : value
	}
	println("returned: " + method.invoke(keywords, values as Object[]))
	KeywordUtil.errors.each { println("marked error: " + it) }
}
