/*
 * Reads and writes one XML document through an XmlPullParser or XmlSerializer, turning tag names
 * into integer ids through a registry that subclasses fill in registerTags. read runs initRead,
 * which rebuilds the registry, resets state and opens the reader and parser, then parseXml, which
 * walks the events and passes each start tag to checkRoot and the subclass hook readElement. write
 * runs initWrite and then writeXml, which writes the root tag with a version attribute and lets
 * writeElement fill its body. Streams are closed in a finally block after either path.
 */
package com.milerio.commons.file;

import com.milerio.commons.logger.Logger2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class XMLFileBase
{
    /**
     * Name-to-id half of the tag registry, used by getTypeId when parsing; it is replaced by a new
     * empty map on every initRead or initWrite.
     */
    private Map<String, Integer> nameToId;

    /**
     * Id-to-name half of the registry, used by getTagName when writing; registerTag keeps it in
     * step with nameToId.
     */
    private Map<Integer, String> idToName;

    /**
     * Only one of reader and writer is open at a time, because reset nulls both before initRead or
     * initWrite opens one.
     */
    private FileReader reader;

    private FileWriter writer;

    private XmlPullParser parser;

    private XmlSerializer serializer;

    /**
     * Set by checkVersion from the root tag's version attribute, and 0 after reset or when the
     * attribute is not a number.
     */
    private double version;

    private String errorMessage;

    protected Logger2 logger;

    /**
     * Create with optional logger.
     * 
     * @param logger
     *            An optional logger
     */
    protected XMLFileBase(Logger2 logger)
    {
        this.logger = logger;

        // Calling reset here makes errorMessage start as "" rather than null.
        reset();
    }

    /**
     * Read the file specified here and detect the file-type and version first.
     * 
     * @param file
     *            the file to read from
     * @throws XMLFileException
     */
    protected void read(String file) throws XMLFileException
    {
        try
        {
            // initRead must come first, because parseXml uses the parser field that it creates.
            initRead(file);

            parseXml(file);
        }
        finally
        {
            // Runs even when parsing throws; an exception thrown while closing replaces the one
            // from the try block.
            closeStreams();
        }
    }

    /**
     * Write XML-object to the given file.
     * 
     * @param file
     *            the file to write to
     * @throws XMLFileException
     */
    protected void write(String file) throws XMLFileException
    {
        try
        {
            initWrite(file);

            writeXml(file);
        }
        finally
        {
            closeStreams();
        }
    }

    protected void initRead(String file) throws XMLFileException
    {
        logDebug("XMLFileBase.initRead: IN; file ='%s'", file);

        // The maps are created before registerTags, because registerTag writes into them.
        this.nameToId = new HashMap<String, Integer>();

        this.idToName = new HashMap<Integer, String>();

        // register XML-tags
        registerTags();

        // reset data
        reset();

        // Create XML reader
        try
        {
            // reset() above has already nulled the fields, so this reader is the only open stream.
            this.reader = new FileReader(file);

            logInfo("XMLFileBase.initRead: reader created'");
        }
        catch (FileNotFoundException e)
        {
            // The cause is kept as the nested exception of the XMLFileException.
            throw new XMLFileException(e.getMessage(), e);
        }

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName gives the local name, which is what getTypeId
            // looks up.
            factory.setNamespaceAware(true);

            this.parser = factory.newPullParser();
            // closeStreams closes the FileReader directly, not this BufferedReader wrapper.
            this.parser.setInput(new BufferedReader(reader));

            logInfo("XMLFileBase.initRead: XML reader initialized'");
        }
        catch (XmlPullParserException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }
    }

    protected void initWrite(String file) throws XMLFileException
    {
        logDebug("XMLFileBase.initWrite: IN; file ='%s'", file);

        this.nameToId = new HashMap<String, Integer>();

        this.idToName = new HashMap<Integer, String>();

        // register XML-tags
        registerTags();

        // reset data
        reset();

        // Create XML-writer
        try
        {
            // FileWriter creates the file or cuts an existing one to zero length before anything
            // is written.
            this.writer = new FileWriter(file);

            logInfo("XMLFileBase.initWrite: writer created'");
        }
        catch (IOException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            this.serializer = factory.newSerializer();
            // Output is held in the BufferedWriter, so the flush in writeXml is needed before
            // closeStreams closes the underlying FileWriter.
            this.serializer.setOutput(new BufferedWriter(this.writer));

            logInfo("XMLFileBase.initWrite: XML writer initialized'");
        }
        catch (IOException | XmlPullParserException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }
    }

    private void closeStreams() throws XMLFileException
    {
        try
        {
            // The null checks cover the stream that was never opened, and a reader left null when
            // FileReader threw.
            if (reader != null)
            {
                reader.close();
            }

            if (writer != null)
            {
                writer.close();
            }

            logInfo("XMLFileBase.cleanup: file closed'");
        }
        catch (IOException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }
    }

    /**
     * Register all XML-tags used in the file.
     */
    protected abstract void registerTags();

    /**
     * @return supported xml-version
     */
    protected abstract double getSupportedVersion();

    /**
     *
     * @return root-tag of a file
     */
    protected abstract int getRootTag();

    /**
     * Reset all field values to defaults.
     */
    protected void reset()
    {
        this.reader = null;

        this.writer = null;

        this.parser = null;

        this.serializer = null;

        this.version = 0;

        this.errorMessage = "";
    }

    protected void parseXml(String file) throws XMLFileException
    {
        logInfo("XMLFileBase.parseXml: IN");
        try
        {
            // Starts at START_DOCUMENT, so the first START_TAG the loop sees is the root.
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    // Every START_TAG that reaches this loop is checked as a root, so readElement
                    // has to consume the root's whole content; any further start tag reaching the
                    // loop must also be the root tag or checkRoot throws.
                    checkRoot(file);
                    readElement(parser);
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }
        logInfo("XMLFileBase.parseXml: OUT");
    }

    protected void checkRoot(String file) throws XMLFileException
    {
        // check if root is found
        if (getTypeId(parser) != getRootTag())
        {
            // Unregistered names give id -1 from getTypeId, so an unknown root element fails here.
            throw new XMLFileException("The file '" + file + "' does not have a valid format.");
        }
        logInfo("XMLFileBase.checkRoot: Root found");

        // read and check version
        if (!checkVersion(parser))
        {
            // The message shows both versions, for example "(Application: '2.0', File: '1.0')".
            throw new XMLFileException(
                    "Version of XML file is not valid for application.\n" + "(Application: '" + getSupportedVersion() + "', File: '" + getVersion() + "')");
        }

        logInfo("XMLFileBase.checkRoot: version ok");
    }

    /**
     * Implements reading an XML-file.
     *
     * @param parser
     *            the parser
     * @throws XMLFileException
     */
    protected abstract void readElement(XmlPullParser parser) throws XMLFileException;

    /**
     * Implements writing an XML-file.
     *
     * @param xmlSerializer
     *            the serializer
     * @throws XMLFileException
     */
    protected void writeElement(XmlSerializer xmlSerializer) throws XMLFileException
    {
        // OVERRIDE in derived class
    }

    protected void writeXml(String file) throws XMLFileException
    {
        logInfo("XMLFileBase.writeXml: IN");
        try
        {
            serializer.startDocument("UTF-8", null);

            String tag = getTagName(getRootTag());

            serializer.startTag(null, tag);

            // add version to root element
            serializer.attribute(null, "version", String.valueOf(getSupportedVersion()));

            writeElement(serializer);

            serializer.endTag(null, tag);
            serializer.endDocument();

            serializer.flush();
        }
        catch (IOException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }
        logInfo("XMLFileBase.writeXml: OUT");
    }

    protected void skipElement(XmlPullParser parser) throws XMLFileException
    {
        try
        {
            // Called with the parser on an element's START_TAG, and stops on that element's
            // matching END_TAG.
            int eventType = parser.getEventType();
            int elementDeep = 0;
            boolean jumpOut = false;

            while (!jumpOut && (eventType != XmlPullParser.END_DOCUMENT))
            {
                eventType = parser.next();

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        elementDeep++;
                        break;
                    case XmlPullParser.END_TAG:
                        // For example, for <a><b/></a> called on <a>: <b> sets depth 1, </b> sets
                        // 0, and </a> sets -1, which ends the loop on </a>.
                        elementDeep--;

                        if (elementDeep < 0)
                        {
                            jumpOut = true;
                        }
                        break;
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new XMLFileException(e.getMessage(), e);
        }
    }

    /**
     * Only the integer parts are compared: a file at 2.7 passes with supported 2.1 because both
     * are 2, while 1.9 fails against 2.0.
     */
    protected boolean checkVersion(XmlPullParser parser)
    {
        try
        {
            // A missing attribute defaults to "0", giving version 0.0.
            setVersion(Double.parseDouble(getAttribute(parser, "version", "0")));
        }
        catch (NumberFormatException e)
        {
            // A value that does not parse is treated as version 0, so the check fails unless the
            // supported version is below 1.
            setVersion(0);
        }

        // file version must not be lower than the supported version
        return ((int) getVersion()) >= ((int) getSupportedVersion());
    }

    protected int getTypeId(XmlPullParser parser)
    {
        // getName returns null on non-tag events, and the null lookup gives null, so the method
        // returns -1 as for an unknown tag.
        Integer id = nameToId.get(parser.getName());

        return id == null ? -1 : id;
    }

    protected String getTagName(int id)
    {
        // Gives null for an id that was never registered.
        return idToName.get(id);
    }

    protected String getAttribute(XmlPullParser parser, String name, String defaultValue)
    {
        String value = parser.getAttributeValue(null, name);

        if (value == null)
        {
            value = defaultValue;
        }

        return value;
    }

    protected void registerTag(String name, int id)
    {
        // Registering a name or id a second time overwrites the earlier entry in one map only, so
        // the two maps can then disagree.
        nameToId.put(name, id);
        idToName.put(id, name);
    }

    /**
     *
     * @return XML-version of the file
     */
    public double getVersion()
    {
        return version;
    }

    protected void setVersion(double version)
    {
        this.version = version;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Log an informational message. Does nothing if logger is null.
     * 
     * @param message
     *            The message to log.
     */
    public void logInfo(String message)
    {
        if (logger != null)
        {
            // The message goes to the logger's debug method unchanged, with no format arguments.
            logger.debug(message);
        }
    }

    /**
     * Log a debug message with optional substitutions. Does nothing if logger is null.
     * 
     * @param message
     *            The message to log.
     * @param args
     *            Optional message substitution arguments.
     */
    public void logDebug(String message, Object... args)
    {
        if (logger != null)
        {
            logger.debug(message, args);
        }
    }

    /**
     * Log a warning message with optional substitutions. Does nothing if logger is null.
     * 
     * @param message
     *            The message to log.
     * @param args
     *            Optional message substitution arguments.
     */
    public void logWarning(String message, Object... args)
    {
        if (logger != null)
        {
            logger.warn(message, args);
        }
    }
}
