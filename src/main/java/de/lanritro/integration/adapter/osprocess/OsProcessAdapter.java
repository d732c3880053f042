/*
 * Runs an external program described by an XML request and returns its exit code and captured
 * output as a new XML document. doExecute first reads the request into an OsProcessAdapterInput,
 * then executeOsProcess builds a ProcessBuilder from it and the Configuration bean, and starts the
 * process. Stdout and stderr are each drained by a background OSProcessStreamReader into a shared
 * OsProcessAdapterOutput. The calling thread writes any stdin bytes, polls until both streams
 * report done, waits for the exit code, and then createOutputDocument assembles the CommandResult
 * reply. The adapter's status object is set from the exit code or from any failure along the way.
 */
package de.lanritro.integration.adapter.osprocess;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Commandline", category = "X4 Tools", description = "Calls an external application or an external command using a command line.", 
configurationBeanClass = OsProcessAdapter.Configuration.class, version="1.0.0")
public class OsProcessAdapter implements Adapter, Serializable {
	private static final long serialVersionUID = -3280221738208145268L;
	/**
	 * This is an instance field, so the Serializable outer class carries its logger. The reader
	 * threads use their own logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(OsProcessAdapter.class);

	private static final String IN_WORKINGDIRECTORY = "WorkingDirectory";
	private static final String IN_APPLICATION      = "Application";
	private static final String IN_ARGUMENT         = "Argument";
	private static final String IN_ENVIRONMENT      = "Environment";
	/**
	 * This is an attribute on the Environment element, not a child element. Its text is read with
	 * Boolean.parseBoolean.
	 */
	private static final String IN_CLEAR_ATT        = "clear";
	private static final String IN_ENTRY            = "Entry";
	private static final String IN_INPUT            = "Input";

	private static final String OUT_COMMANDRESULT   = "CommandResult";
	private static final String OUT_EXITCODE        = "ExitCode";
	private static final String OUT_STDOUT          = "StdOut";
	private static final String OUT_STDERR = "StdErr";
	/**
	 * This optional element is copied unchanged from the request into the reply, so a caller can
	 * pass context through the call.
	 */
	private static final String COPY = "Copy";

	
	/**
	 * init replaces this default, so status updates land on the object the caller supplied. Before
	 * init runs, they go to this private instance.
	 */
	private Status status = new Status();
	/**
	 * The framework reaches this bean through getConfigurationBean, so the same instance is what
	 * executeOsProcess reads.
	 */
	private final Configuration configuration = new Configuration();


	@Override
	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
		
	}
	@Override
	public Object getConfigurationBean() {
		return configuration;
	}
	@Override
	public void cleanup() throws AdapterException {
		
	}
	
	/** 
	 * FILE<in> = <WorkingDirectory/>
	 * <Argument>Wert1</Argument>
	 * <Argument>Wert2</Argument>
	 * <Application />
	 * <Environment>
	 *     <Entry name="key1">Value</Entry>
	 * </Environment>
	 * @SELECT
	 * "/CommandResult/ExitCode/text()"
	 */
	@AdapterOperation(name="Execute")
	public X4Document doExecute(X4Document xpathDocument) 
	{
		OsProcessAdapterInput adapterInput = getAdapterInput(xpathDocument);
		
		return executeOsProcess(adapterInput);
		
	}
	/**
	 * Never returns null. If the request cannot be read as a document, the exception is only
	 * printed and an empty input is returned. Its null program then ends in the
	 * NullPointerException branch of executeOsProcess.
	 */
	private OsProcessAdapterInput getAdapterInput(X4Document xpathDocument){
		OsProcessAdapterInput adapterInput = new OsProcessAdapterInput();
		try {
			Document doc = xpathDocument.getAsDocument();
	        Element root = doc.getRootElement();
	        // find values
	        adapterInput.setWorkingDirectory(DOM4jUtils.getText(root, IN_WORKINGDIRECTORY));
	        adapterInput.setProgramm(DOM4jUtils.getText(root, IN_APPLICATION));
	        // Argument elements are kept in document order, which is the order they reach the
	        // command line.
	        for (Element arg : DOM4jUtils.elements(root, IN_ARGUMENT)) {
	        	adapterInput.getArguments().add(DOM4jUtils.getSafeText(arg));
	        }
	        Element environment = root.element(IN_ENVIRONMENT);
	        if (environment != null){
	        	// An absent clear attribute parses as false, so by default the inherited
	        	// environment is kept and only extended.
	        	adapterInput.setCleanEnviromentVariables(environment.attributeValue(IN_CLEAR_ATT));
	        	adapterInput.setEnviroment(getEnviroment(environment));
	        }
	        
	        // Both calls tolerate a missing element: decodeAndSetInput skips a null, and a null
	        // copy is skipped when the reply is built.
	        decodeAndSetInput(adapterInput, root.element(IN_INPUT));
	        adapterInput.setCopy(root.element(COPY));
	        
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return adapterInput;
	}
	private void decodeAndSetInput(OsProcessAdapterInput adapterInput, Element inputEl) {
		if (inputEl != null)
        {
			// The Input text is Base64 that decodes to the raw bytes later written to the
			// process's stdin.
			byte[] input = Base64.decodeToBytes(inputEl.getText());
			adapterInput.setInput(input);
        }

	}
	private Map<String, String> getEnviroment(Element environment) {
		Map<String, String> envMap = new HashMap<>();
		for (Element ele : DOM4jUtils.elements(environment, IN_ENTRY)) {
			String name = ele.attributeValue("name");
			// Entries without a name attribute are dropped. A repeated name keeps the last value,
			// because HashMap.put overwrites.
			if (name != null){
				envMap.put(name, ele.getText());
			}
		}
		return envMap; 
	}
	/**
	 * The reply always has ExitCode, StdOut and StdErr in that order, with Copy appended last when
	 * present. StdOut and StdErr hold the Base64 text produced by the reader threads, and stay
	 * empty when nothing was collected.
	 */
	private X4Document createOutputDocument(OsProcessAdapterInput adapterInput, OsProcessAdapterOutput adapterOutput){
		Document doc = DocumentHelper.createDocument();
	    Element root = DocumentHelper.createElement(OUT_COMMANDRESULT);
	    doc.setRootElement(root);
	    
	    Element exitCodeEl = root.addElement(OUT_EXITCODE);
	    exitCodeEl.setText(Integer.toString(adapterOutput.getExitValue()));
	    
	    // Building the reply also updates the adapter status, so it must run only after the exit
	    // value is set.
	    setStatusByExitValue(adapterOutput.getExitValue());
	    
	    Element resultEl = root.addElement(OUT_STDOUT);
	    // The value from the reader is trimmed only for this emptiness check. Non-empty text is
	    // filtered for XML 1.0 before being set.
	    if (adapterOutput.getResult().trim().length() > 0){
	    	resultEl.setText(XML10Support.filterToValidXmlString(adapterOutput.getResult()));
	    }
	    
	    Element errorEl = root.addElement(OUT_STDERR);
	    if (adapterOutput.getError().trim().length() > 0){
	    		errorEl.setText(XML10Support.filterToValidXmlString(adapterOutput.getError()));
	    }
	    Element copyElement = adapterInput.getCopy();
	    if (copyElement != null){
	    	// A copy is attached because a dom4j element cannot belong to two documents at once.
	    	root.add(copyElement.createCopy());
	    }
		return X4DocumentFactory.createX4Document(doc);
		
	}
	private void setStatusByExitValue(int exitValue) {
		// Exit code 0 maps to setOk. Any other code, negative ones included, maps to setStatus(0).
		if (exitValue == 0)
		    status.setOk();
		else if (exitValue != 0) 
	        status.setStatus(0); //irgend ein Fehler passierte
	}
	private X4Document executeOsProcess(OsProcessAdapterInput adapterInput) {
		Process p;
		try {
			// The program comes first, followed by the arguments. For example, Application ls with
			// arguments -l and /tmp gives [ls, -l, /tmp].
			List<String> command = new ArrayList<>();
			command.add(adapterInput.getProgramm());
			command.addAll(adapterInput.getArguments());
			ProcessBuilder pb = new ProcessBuilder(command);
			
			setEnviromentVariables(adapterInput, pb);
			setWorkingDirectory(adapterInput, pb);
			// When merging is on, stderr output arrives through the stdout stream, so only the
			// stdout reader receives it.
			pb.redirectErrorStream(configuration.getMergeStdErrIntoStdOut());
			if (!configuration.getCollectStdOut())
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			if (!configuration.getCollectStdErr())
				pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			p = pb.start();

			final OsProcessAdapterOutput adapterOutput = new OsProcessAdapterOutput();
			// A discarded stream has no reader thread, so its done flag is set up front. Otherwise
			// the polling loop below would never see both flags true.
			adapterOutput.setResultDone(!configuration.getCollectStdOut());
			adapterOutput.setErrorDone(!configuration.getCollectStdErr());

			if(configuration.getCollectStdOut()){
				OSProcessStreamReader is2base64TransformatorThread = new OSProcessStreamReader(p.getInputStream(), adapterOutput, true);
				is2base64TransformatorThread.start();
			}
			if(configuration.getCollectStdErr()){
				OSProcessStreamReader is2base64TransformatorThread = new OSProcessStreamReader(p.getErrorStream(), adapterOutput, false);
				is2base64TransformatorThread.start();
			}
			// An empty decoded array counts as no input, and nothing is written.
			if (adapterInput.isHasInput()) {
				p.getOutputStream().write(adapterInput.getInput());
			}
			// flush and signal end of input to the process
			p.getOutputStream().close();
			
			// Polls every 250 ms until both readers have stored their text or flagged a failure.
			// An interrupt here ends the call with an error document instead of a CommandResult.
			while (adapterOutput.isResultReady() == false){
				try {
					Thread.sleep(250);
					logger.debug("Waiting for OsProcessAdapter output sys/err: " + adapterOutput.isResultDone() + "/" + adapterOutput.isErrorDone());
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
					status.setStatus(0);
					return X4DocumentFactory.createX4Document(e);
				}
			}
			try {
				// This runs only after both output streams are fully read, so waitFor is reached
				// once the process has closed its output.
				adapterOutput.setExitValue(p.waitFor());
			} catch (InterruptedException e) {
				logger.info("Got interupted while waiting for end of process");
				status.setStatus(0);
				return X4DocumentFactory.createX4Document(e);
			}
	        	
	        return createOutputDocument(adapterInput, adapterOutput);
		} catch (IOException | NullPointerException e1) {
			e1.printStackTrace();
			LogHelper.generalError(e1);
			status.setError();
			return X4DocumentFactory.createX4Document(e1.toString(), "UTF-8", null);
		}
	}
	/**
	 * The map is the ProcessBuilder's copy of the current environment. Clearing it first, when
	 * requested, leaves only the request's entries. Otherwise the request's entries override or
	 * add to the inherited ones.
	 */
	private void setEnviromentVariables(OsProcessAdapterInput adapterInput,
			ProcessBuilder pb) {
		Map<String, String> env = pb.environment();
		if (adapterInput.isCleanEnviromentVariables()){
			env.clear();
		}
		for (String key: adapterInput.getEnviroment().keySet()){
			env.put(key, adapterInput.getEnviroment().get(key));
		}
	}
	/**
	 * A non-blank directory from the request takes precedence over the configured one. A directory
	 * that does not exist is ignored silently, and the process then starts in the ProcessBuilder
	 * default directory. A request directory that does not exist does not fall back to the
	 * configured one.
	 */
	private void setWorkingDirectory(OsProcessAdapterInput adapterInput, ProcessBuilder pb){
		if (adapterInput.getWorkingDirectory() != null && adapterInput.getWorkingDirectory().trim().length() > 0)
		{
			File fileDir = new File(adapterInput.getWorkingDirectory());
			if(fileDir.exists())
				pb.directory(fileDir);
		}
		else if (configuration.getWorkingDirectory() != null
				&& configuration.getWorkingDirectory().trim().length() > 0){
			File fileDir = new File(configuration.getWorkingDirectory());
			if(fileDir.exists())
				pb.directory(fileDir);
		}
	}
	/**
	 * Reads the stream until the process closes it, so this blocks for the whole life of the
	 * process's output.
	 */
	private String inputStream2Base64EncodedString(InputStream is)  throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		streamCopy(is, baos);
		return Base64.encodeToString(baos.toByteArray(), true);
	}
	 /**
	  * Copies in 4096-byte chunks until read returns -1. It closes neither stream.
	  */
	 public static void streamCopy(final InputStream source, final OutputStream destination) throws IOException 
	 {
	    final byte[] buffer = new byte[4096];
	    for (int count = source.read(buffer); count != -1; count = source.read(buffer)) {
	      destination.write(buffer, 0, count);
	    }
	  }
	/**
	 * Reads one process stream on its own thread, so neither stdout nor stderr can fill up and
	 * stall the process while the other is being read. On success the setter marks the stream
	 * done. On failure only the flag is set, and the text stays empty.
	 */
	private class OSProcessStreamReader extends Thread{
		InputStream is;
		OsProcessAdapterOutput adapterOutput;
		boolean isStdStream;
	    private final Logger logger = LoggerFactory.getLogger(OSProcessStreamReader.class);

		OSProcessStreamReader(InputStream is, OsProcessAdapterOutput adapterOutput, boolean isStdStream) {
			this.is = is;
			this.adapterOutput = adapterOutput;
			this.isStdStream = isStdStream;
		}
		@Override
		public void run() {
			try {
				if (isStdStream)
					adapterOutput.setResult(inputStream2Base64EncodedString(is));
				else
					adapterOutput.setError(inputStream2Base64EncodedString(is));
			} catch (Exception e) {
				// Setting the done flag on failure keeps the polling loop in executeOsProcess from
				// waiting forever.
				logger.error(e.getMessage(), e);
				if (isStdStream)
					adapterOutput.setResultDone(true);
				else
					adapterOutput.setErrorDone(true);
			}
		}
		
	}
	/**
	 * Shared between the calling thread and up to two reader threads. Each reader writes only its
	 * own text and flag, and the polling thread reads them.
	 */
	private class OsProcessAdapterOutput implements Serializable{
		private static final long serialVersionUID = 6468193673187651204L;
		
		String result = "";
		String error = "";	
		private int exitValue;
		/**
		 * These flags are volatile so the polling thread sees the readers' updates.
		 */
		volatile boolean resultDone = false;
		volatile boolean errorDone = false;
		public void setResultDone(boolean b) {
			resultDone = b;
		}
		public void setExitValue(int exitValue) {
			this.exitValue = exitValue;
		}
		public int getExitValue() {
			return exitValue;
		}
		public void setErrorDone(boolean errorDone) {
			this.errorDone = errorDone;
		}
		public String getResult() {
			return result;
		}
		public void setResult(String result) {
			// The text is assigned before the volatile flag, so a thread that sees the flag as
			// true also sees the text.
			this.result = result;
			this.resultDone = true;
		} 
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
			this.errorDone = true;
		}
		public boolean isResultDone(){
			return resultDone;
		}
		public boolean isErrorDone(){
			return errorDone;
		}
		public boolean isResultReady(){
			return resultDone && errorDone;
		}
		
	}
	private class OsProcessAdapterInput implements Serializable{
		
		private static final long serialVersionUID = 1255876310430123899L;
		
		private List<String> arguments = new ArrayList<>();
		private Map<String, String> enviroment = new HashMap<>();
		private boolean cleanEnviromentVariables = false;
		private String workingDirectory = null;
		private String programm = null;
		private Element copy = null;
		private byte[] input = null;
		
		public String getWorkingDirectory() {
			return workingDirectory;
		}
		public void setWorkingDirectory(String workingDirectory) {
			this.workingDirectory = workingDirectory;
		}
		public String getProgramm() {
			return programm;
		}
		public void setProgramm(String programm) {
			this.programm = programm;
		}
		public List<String> getArguments() {
			return arguments;
		}
		
		public void setEnviroment(Map<String, String> enviroment) {
			this.enviroment = enviroment;
		}
		public Map<String, String> getEnviroment() {
			return enviroment;
		}
		public boolean isCleanEnviromentVariables() {
			return cleanEnviromentVariables;
		}
		/**
		 * Boolean.parseBoolean ignores case and treats null and anything other than true as false.
		 * For example, TRUE gives true, while yes or 1 gives false.
		 */
		public void setCleanEnviromentVariables(String cleanEnviromentVariables) {
			this.setCleanEnviromentVariables(Boolean.parseBoolean(cleanEnviromentVariables));
		}
		public void setCleanEnviromentVariables(boolean cleanEnviromentVariables) {
			this.cleanEnviromentVariables = cleanEnviromentVariables;
		}
		public Element getCopy() {
			return copy;
		}
		public void setCopy(Element copy) {
			this.copy = copy;
		}
		public byte[] getInput() {
			return input;
		}
		public void setInput(byte[] input) {
			this.input = input;
		}
		/**
		 * Distinguishes a missing Input element (null) from one that decodes to zero bytes. Both
		 * count as no input.
		 */
		public boolean isHasInput(){
			return input != null && input.length != 0;
		}
		
	}
	/**
	 * A parameter left unset stays null. The getters then return the defaults declared in the
	 * annotations: collect stdout true, collect stderr true, merge false.
	 */
	public static class Configuration{
		
		@AdapterParameter(dataType = AdapterParameterDataType.STRING,
				displayName = "WorkingDirectory", 
				description = "WorkDirectory for process execution", optional=true)
		private String WorkingDirectory;

		@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "CollectStdOut", 
				description = "whether StdOut should be collected", optional=true, defaultValue="true")
		private Boolean CollectStdOut;

		@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "CollectStdErr", 
				description = "whether StdErr should be collected", optional=true, defaultValue="true")
		private Boolean CollectStdErr;

		@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "MergeStdErrIntoStdOut", 
				description = "whether StdErr should be merged into StdOut", optional=true, defaultValue="false")
		private Boolean MergeStdErrIntoStdOut;

		public String getWorkingDirectory() {return WorkingDirectory; }
		public void setWorkingDirectory(String workingDirectory) { WorkingDirectory = workingDirectory; }

		/**
		 * A null value from an unset parameter falls back to true, matching the declared default.
		 */
		public Boolean getCollectStdOut(){
			if (CollectStdOut == null)
				return true;
			return CollectStdOut;
		}
		public void setCollectStdOut(Boolean collectStdOut){ CollectStdOut = collectStdOut;	}

		public Boolean getCollectStdErr(){
			if (CollectStdErr == null)
				return true;
			return CollectStdErr;
		}
		public void setCollectStdErr(Boolean collectStdErr){ CollectStdErr = collectStdErr;	}

		/**
		 * An unset merge flag falls back to false, so stdout and stderr stay separate unless
		 * configured.
		 */
		public Boolean getMergeStdErrIntoStdOut(){
			if (MergeStdErrIntoStdOut == null)
				return false;
			return MergeStdErrIntoStdOut;
		}
		public void setMergeStdErrIntoStdOut(Boolean mergeStdErrIntoStdOut){ MergeStdErrIntoStdOut = mergeStdErrIntoStdOut;	}
	}
}
