/*
 * Reports Python imports that break under Python 3, using the import matching inherited from
 * PythonImportCheckBase. Its two overrides give that base a finding prefix and a fixed name set. A
 * static initializer fills the set once, and every instance shares it. Entries are either whole
 * module names, such as "httplib", or module.member names, such as "urllib2.urlopen".
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.python.compatibility.PythonImportCheckBase;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Registered only for Python, and it requests the abstract syntax tree as a check parameter.
 */
@Check(id = "cqse-standard-library-compatibility-python3", languages = ELanguage.PYTHON, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class StandardLibraryCompatibilityPython3Check extends PythonImportCheckBase {

	/** Modules incompatible with python 3. */
	private static final Set<String> INCOMPATIBLE_MODULES = new HashSet<String>();

	static {
		// Each addAll merges one related group, and the HashSet drops any name listed twice.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("anydbm", "whichdb", "dbm", "dumbdbm", "gdbm"));
		// Only these two members of commands are listed, not the module itself.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("commands.getoutput", "commands.getstatusoutput"));
		// Member names from both StringIO modules, written as module.member.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("StringIO.StringIO", "cStringIO.StringIO"));
		// Modules for HTTP clients, servers and cookies.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("httplib", "Cookie", "cookielib", "BaseHTTPServer",
				"SimpleHTTPServer", "CGIHttpServer"));
		INCOMPATIBLE_MODULES
				.addAll(CollectionUtils.asHashSet("DocXMLRPCServer", "SimpleXMLRPCServer", "xmlrpclib"));
		// Only three htmlentitydefs members are listed, so other members of that module are not in
		// the set.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("htmlentitydefs.codepoint2name",
				"htmlentitydefs.entitydefs", "htmlentitydefs.name2codepoint"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("HTMLParser.HTMLParser"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("urlparse.urlparse", "urllib.urlencode",
				"urllib2.urlopen", "urllib2.Request", "urllib2.HTTPError"));
		// Tk GUI modules, listed by whole module name.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("Tkinter", "Dialog", "FileDialog", "ScrolledText",
				"SimpleDialog", "Tix", "Tkconstants", "Tkdnd", "tkColorChooser", "tkCommonDialog", "tkFileDialog",
				"tkFont", "tkMessageBox", "tkSimpleDialog", "ttk"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("SocketServer"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("copy_reg"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("ConfigParser.ConfigParser"));
		// Three members of Queue, listed one by one.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("Queue.Queue", "Queue.heapq", "Queue.deque"));
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("repr.aRepr", "repr.repr"));
		INCOMPATIBLE_MODULES
				.addAll(CollectionUtils.asHashSet("UserDict.UserDict", "UserList.UserList", "UserString.UserString"));
		// The five listed itertools members; other itertools names are not in the set.
		INCOMPATIBLE_MODULES.addAll(CollectionUtils.asHashSet("itertools.ifilterfalse", "itertools.izip_longest",
				"itertools.imap", "itertools.izip", "itertools.ifilter"));
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessagePrefix() {
		// The base receives "Python 3" as the prefix for its findings messages.
		return "Python 3";
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getIncompatibleModules() {
		// Returns the shared static set itself, so any change made through this reference affects
		// every instance.
		return INCOMPATIBLE_MODULES;
	}

}
