package com.ElmeRen.HttpSrv;

import com.ElmeRen.util.ProcessRunner;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Compiles a generated servlet source file either inside this JVM through reflection or by running
 * the configured command as a separate process.
 */
public class JspCompiler {
	/**
	 * When true, the output of the external compile process is read in the calling thread
	 * (run()) instead of a worker thread before its exit is awaited.
	 */
	public static boolean lowResourceCompile=false;
	private static String compilerCommand="javac -classpath jzHttpSrv.jar";
	public static String classpathOption="-classpath";

	public static final void setCompilerCommand(String s) {
		compilerCommand=s;
	}
	
	/** does the compilation and return true if compile was succsesfull */
	public static final boolean compile(ClassLoader loader, String classPath, String javaFile, OutputStream errStream, String encoding) throws Exception {
		// A null or empty command is rejected up front, so neither compile path has to handle it.
		if ((compilerCommand==null) || (compilerCommand.length()<=0)) throw new IllegalArgumentException("Can't compile jsp, compiler string not set");			
		boolean result;
		// A leading % selects in-process compilation, and the rest of the string is parsed as
		// arguments.
		if (compilerCommand.startsWith("%")) {
			try {
				result=compileInProcess(loader, classPath, javaFile, errStream, encoding);
			} catch (ClassNotFoundException e) {
				// Rethrown with a message naming the likely missing compiler classes, keeping the
				// original as cause.
				throw new ClassNotFoundException("jsp compiler: can't find class, make sure tools.jar is in lib directory",e);
			}
		} else
			result=compileExternal(classPath, javaFile, errStream, encoding);
		// errStream.toString() only shows compiler text for streams that override it, such as
		// ByteArrayOutputStream.
		if (ServerLogger.isDebugMode()) ServerLogger.log("compiler output is "+errStream.toString());
		return result;
	}

	/** create a compiler (class sun.tools.javac.Main), and hand over all command string parts as arguments to its compile method.
	 *	This is done by using javas reflection
	 *	'errStream' is the stream, where the output of the compiler should be redirected to. The encoding can also be set with the -encoding parameter.
	 *  The compiler command (without its leading %) is split at blanks; quoted parts are kept together. A -classpath option
	 *  is collected together with the given class path and passed at the end, followed by the java file.
	 */
	 static Class outputStreamClass;
	 static Class stringClass;
	 static Class stringArrayClass;
	private static final boolean compileInProcess(ClassLoader loader, String classPath, String javaFile, OutputStream errStream, String encoding) throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		Vector args = new Vector();
		// A -classpath value in the command is removed from args and returned separately, so it
		// can be merged with classPath.
		String cp=splitArguments(compilerCommand.substring(1), args);
		int commandSize = args.size()+1;
		if(classPath.length() > 0){
				// Example: command class path "a.jar" and classPath "b" give "a.jar" +
				// File.pathSeparator + "b".
				cp = cp + File.pathSeparator + classPath;
		}
		// Two extra slots for -encoding and its value.
		if (encoding!=null) commandSize=commandSize+2;
		if (cp.length()>0) commandSize=commandSize+2;
		String[] commands = new String[commandSize];		
		for(int i=0;i<args.size();i++) {
			commands[i]=(String)args.elementAt(i);
		}
		int d=args.size();
		if (encoding!=null) {
			commands[d++]="-encoding";
			commands[d++]=encoding;
		}
		if (cp.length()>0) {
			commands[d++]=classpathOption;
			commands[d++]=cp;
		}		
		// The java file always takes the last slot.
		commands[commandSize-1]=javaFile;
		if (ServerLogger.isDebugMode()) {
			ServerLogger.log("compiling:");	
			for(int i=0;i<commands.length;i++){
				ServerLogger.log("     "+commands[i]);	
			}
		}
		Class c = loader.loadClass("sun.tools.javac.Main");
		if(c == null) throw new ClassNotFoundException("can't find class sun.tools.javac.Main");
		Class[] cArr = new Class[2];
		// Class objects are looked up once and kept in static fields for later calls.
		cArr[0]=(outputStreamClass==null) ? outputStreamClass=classForName("java.io.OutputStream") :  outputStreamClass;
		cArr[1]=(stringClass==null) ? stringClass=classForName("java.lang.String") : stringClass;
		Constructor con = c.getConstructor(cArr);
		// The compiler is built with the output stream and a program name, so its messages go to
		// errStream.
		Object obj = con.newInstance(new Object[]{errStream, "javac"});
		cArr=new Class[1];
		cArr[0]=(stringArrayClass==null) ? stringArrayClass=classForName("[Ljava.lang.String;") : stringArrayClass;
		// getDeclaredMethod finds only a compile(String[]) declared on that class itself, not an
		// inherited one.
		Method compilerMethod = obj.getClass().getDeclaredMethod("compile", cArr );
		return ((Boolean)compilerMethod.invoke(obj,new Object[]{commands})).booleanValue();
	}
	private static final String quoteIfSpaced(String s) {
		// Only a space after the first character triggers quoting, and tabs never do.
		if (s.indexOf(' ')>0) return ( "\"" + s + "\"" );
		return s;
	}
	private static final boolean compileExternal(String classPath, String javaFile, OutputStream errStream, String encoding) throws IOException, InterruptedException {		
		StringBuffer b = new StringBuffer();
		Vector args = new Vector();
		// Here the whole command is split, with no % prefix to strip.
		String cp=splitArguments(compilerCommand, args);
		for(int i=0;i<args.size();i++){
			b.append(args.elementAt(i));
			if (i!=args.size()-1) b.append(" ");
		}
		if(classPath.length() > 0){
				cp = cp + File.pathSeparator+ classPath;
		}
		if (encoding!=null) {
			b.append(" ").append("-encoding").append(" ").append(encoding) .append(" ");
		}
		if (cp.length()>0) {
			b.append(" ").append(classpathOption).append(" ");
			// check for space and tabs in classpath
			if (cp.indexOf(' ')>0 || cp.indexOf(9)>0) {
				cp=("\"" + cp + "\"");
			}
			b.append(cp);
		}
		b.append(" ").append(quoteIfSpaced(javaFile));
		if (ServerLogger.isDebugMode()) ServerLogger.log("compiler string is "+b);
		ProcessRunner p;
		p=new OutputStreamAdapter((b).toString(),errStream);
		if (lowResourceCompile) p.run(); else p.startWorker();
		// A nonzero exit code counts as a failed compile.
		int ret=p.waitForExit();
		p.stop();
		if (ret!=0) {
			return false;
		}
		return true;
	}
	/**
	 * Parts following -classpath are joined into classPath[0]; any other option ends that mode.
	 * One-element arrays serve as out-parameters.
	 */
	private static final void handleArgument(String arg, Vector args, String[] classPath, boolean[] afterClassPathOption) {
		if (arg.length()<=0) return;
		if (arg.charAt(0)=='-') {
			if (arg.equalsIgnoreCase(classpathOption)) {
				afterClassPathOption[0]=true;
			} else {
				afterClassPathOption[0]=false;
				args.addElement(arg);
			}
		} else {
			if (afterClassPathOption[0]) {
				// Example: "a.jar" then "b.jar" gives "a.jar" + File.pathSeparator + "b.jar", and no
				// extra separator is added after a part already ending in one.
				if ((classPath[0]!="")&&(!classPath[0].endsWith(File.pathSeparator))) classPath[0]=classPath[0]+File.pathSeparator+arg;
				else classPath[0]=classPath[0]+arg;
			} else {
				args.addElement(arg);
			}
		}
	}
	/**
	 * Splits at blanks, tabs, CR and LF. Quoted text stays one argument, trimmed at both ends.
	 * Returns the collected class path.
	 */
	private static final String splitArguments(String compilerCommand, Vector args) {
		String[] classPath=new String[1];
		StringBuffer arg=new StringBuffer();
		boolean gotOption[]=new boolean[1];
		classPath[0]="";
		gotOption[0]=false;
		boolean parsingString=false;
		for(int i=0;i<compilerCommand.length();i++){
			char c = compilerCommand.charAt(i);
			switch(c) {
				case ' ':
				case 9:
					// Tabs become blanks and fall through, so inside quotes they are kept as
					// blanks.
					c=' ';
				case 10:
				case 13:
					if (parsingString) {
						arg.append(c);
					} else {
						String s=arg.toString().trim();
						arg.setLength(0);
						handleArgument(s,args,classPath,gotOption);
					}
				break;
				// Both an opening and a closing quote end the current argument.
				case '"':
					if (parsingString) {
						String s=arg.toString().trim();
						parsingString=false;
						arg.setLength(0);
						handleArgument(s,args,classPath,gotOption);
					} else {
						parsingString=true;
						String s=arg.toString().trim();
						arg.setLength(0);
						handleArgument(s,args,classPath,gotOption);
					}
				break;
				default:
					arg.append(c);
				break;
			}
		}
		// Flushes the last argument, so an unterminated quote acts as if it were closed.
		handleArgument(arg.toString(),args,classPath,gotOption);
		return classPath[0];
	}
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked, since only core class names are passed here.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
