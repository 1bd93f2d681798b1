/*
 * Keeps a per-application XML file of saved instrument settings, named from the application id
 * plus "-instrumentation.xml" and resolved against the working directory. The constructor either
 * reads that file into a dom4j document or builds a skeleton of application-domain,
 * event-producer, business-process and node elements and writes it out. addInstrument,
 * updateInstrument and removeInstrument edit the in-memory document and then rewrite the whole
 * file. configElements_ links each live instrument to its instrument element, so later updates and
 * removals can find it. At startup installAll walks the stored descriptors, recreates each
 * instrument through the instrumentation objects, applies its stored params and records its
 * element in that same map.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.admin.config.ConfigurationHelper;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.instrumentation.instruments.VolatileInstrument;
import com.raltetix.fpm.instrumentation.instruments.application.ApplicationDomainInstrument;
import com.raltetix.fpm.instrumentation.instruments.businessprocess.BusinessProcessInstrument;
import com.raltetix.fpm.instrumentation.instruments.eventproducer.EventProducerInstrument;
import com.raltetix.fpm.instrumentation.instruments.node.NodeInstrument;
import com.raltetix.fpm.nodes.Node;
import com.raltetix.utils.beans.BeanInspector;
import com.raltetix.utils.beans.BeanUtils;
import com.raltetix.utils.xml.ClasspathResourceEntityResolver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Handles the instrumentation configuration file
 */
public class InstrumentationConfigFileHandler {

    /**
     * Snapshot of one stored instrument: its name and type attributes plus the instrument element
     * itself. The element is a live node of the handler's document, so anything that edits it also
     * edits what the next save writes.
     */
    public static class InstrumentDescriptor {

        private String name_;
        private String type_;
        private Element configElement_;

        public InstrumentDescriptor(String name, String type, Element configElement) {
            name_ = name;
            type_ = type;
            configElement_ = configElement;
        }

        public String getName() {
            return name_;
        }

        public String getType() {
            return type_;
        }

        public Element getConfigElement() {
            return configElement_;
        }
    }

    private static final Logger logger = Logger.getLogger(InstrumentationConfigFileHandler.class);

    private Document doc_;
    private File file_;
    private ApplicationDomain application_;
    /**
     * Links each added or restored instrument to its instrument element in doc_. It is keyed by
     * the instrument's own equals and hashCode. updateInstrument and removeInstrument ignore any
     * instrument that is not a key here.
     */
    private Map<Instrument<?>, Element> configElements_ = new HashMap<Instrument<?>, Element>();

    public InstrumentationConfigFileHandler(ApplicationDomain application) throws IOException, DocumentException {
        // The relative path resolves against the process's working directory. For an application
        // with id "shop" the file is "shop-instrumentation.xml".
        file_ = new File(application.getId() + "-instrumentation.xml");
        application_ = application;

        if (!file_.exists()) {
            // creates the file
            createNewFile();
        } else {
            // reads the file
            SAXReader reader = new SAXReader();
            // Entity references in the file, such as a DTD, are resolved through
            // ClasspathResourceEntityResolver while parsing.
            reader.setEntityResolver(ClasspathResourceEntityResolver.getInstance());
            doc_ = reader.read(file_);
        }
    }

    private void createNewFile() throws IOException {
        // The document's declared encoding is taken from the JVM's file.encoding property, the
        // same value saveFile uses.
        doc_ = DocumentFactory.getInstance().createDocument(System.getProperty("file.encoding"));
        Element rootElement = doc_.addElement("fpm-instrumentation");
        // All event-producer and business-process elements are nested under this single
        // application-domain element.
        Element applicationElement = addApplicationDomainElement(application_, rootElement);
        Collection<EventProducer> eventProducers = application_.getEventProducers().values();
        for (EventProducer<?> producer : eventProducers) {
            addEventProducerElement(producer, applicationElement);
        }
        Collection<BusinessProcess> businessProcesses = application_.getBusinessProcesses().values();
        for (BusinessProcess process : businessProcesses) {
            Element element = addBusinessProcessElement(process, applicationElement);
            // Node elements go inside their own process's element, which matches the path
            // getNodeElement looks up later.
            for (Node node : process.getNodes().values()) {
                addNodeElement(node, element);
            }
        }
        // The skeleton is written at once, so the file exists before any instrument is added.
        saveFile();
    }

    /**
     * This and the three helpers below only append an element with an id attribute and return it.
     * They never check for an existing element with the same id, so callers must do that first, as
     * the get*Element methods do.
     */
    private Element addApplicationDomainElement(ApplicationDomain application, Element appendTo) {
        Element applicationElement = appendTo.addElement("application-domain");
        applicationElement.addAttribute("id", application.getId());
        return applicationElement;
    }

    private Element addEventProducerElement(EventProducer<?> producer, Element appendTo) {
        Element element = appendTo.addElement("event-producer");
        element.addAttribute("id", producer.getId());
        return element;
    }

    private Element addBusinessProcessElement(BusinessProcess process, Element appendTo) {
        Element element = appendTo.addElement("business-process");
        element.addAttribute("id", process.getId());
        return element;
    }

    private Element addNodeElement(Node node, Element appendTo) {
        Element nodeElement = appendTo.addElement("node");
        nodeElement.addAttribute("id", node.getId());
        return nodeElement;
    }

    private void saveFile() throws IOException {
        // Pretty printing with the file.encoding encoding. The whole document overwrites the file
        // on every call.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(System.getProperty("file.encoding"));
        Writer out = new FileWriter(file_);
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc_);
            out.flush();
        } finally {
            // Closing in finally releases the file handle even when writing throws. The
            // IOException still reaches the caller.
            out.close();
        }
    }

    /**
     * Picks the parent element from the runtime type of the instrumented object, and the first
     * matching instanceof wins. The get*Element lookups create any missing parent elements on the
     * way. Volatile instruments are never stored, and objects of any other type only produce a
     * warning.
     */
    public void addInstrument(Instrument<?> instrument) throws IOException {
        if (instrument instanceof VolatileInstrument) {
            return;
        }
        Object instrumentedObject = instrument.getInstrumentedObject();
        if (instrumentedObject instanceof ApplicationDomain) {
            if (logger.isDebugEnabled()) {
                logger.debug("adding instrument " + instrument.getId() + " of type " + instrument.getClass() + " on application");
            }
            createInstrumentElement(instrument, getApplicationElement());
            // While the InstrumentationManager reports it is restoring, application-level
            // additions change only the in-memory document. They are written by a later save, such
            // as the one at the end of installAll. The other three branches save every time.
            if (!InstrumentationManager.getInstance().isRestoring()) {
                saveFile();
            }
        } else if (instrumentedObject instanceof EventProducer) {
            EventProducer<?> eventProducer = (EventProducer<?>)instrumentedObject;
            if (logger.isDebugEnabled()) {
                logger.debug("adding instrument " + instrument.getId() + " of type " + instrument.getClass() + " on event producer " + eventProducer.getId());
            }
            createInstrumentElement(instrument, getEventProducerElement(eventProducer));
            saveFile();
        } else if (instrumentedObject instanceof BusinessProcess) {
            BusinessProcess process = (BusinessProcess)instrumentedObject;
            if (logger.isDebugEnabled()) {
                logger.debug("adding instrument " + instrument.getId() + " of type " + instrument.getClass() + " on business process " + process.getId());
            }
            createInstrumentElement(instrument, getBusinessProcessElement(process));
            saveFile();
        } else if (instrumentedObject instanceof Node) {
            Node node = (Node)instrumentedObject;
            if (logger.isDebugEnabled()) {
                logger.debug("adding instrument " + instrument.getId() + " of type " + instrument.getClass() + " on node " + node.getId());
            }
            createInstrumentElement(instrument, getNodeElement(node));
            saveFile();
        } else {
            logger.warn("Unable to save state for instrument: " + instrument + ", unknown instrument type");
        }
    }

    /**
     * Writes an instrument element with its name, its type and a params child holding one child
     * element per bean property. A null property value leaves an empty element. An array becomes a
     * values element with one value child per entry, each converted by
     * ConfigurationHelper.toString.
     */
    private void createInstrumentElement(Instrument<?> instrument, Element parentElement) {
        Element instrumentElement = parentElement.addElement("instrument");
        instrumentElement.addAttribute("name", instrument.getInstrumentName());

        // skip cglib proxy classes to store the real instrument type
        Class<?> instrumentClass = instrument.getClass();
        // cglib may stack several enhanced subclasses, so the loop climbs superclasses until it
        // reaches a class that is not enhanced. That class name is what restoreInstrument later
        // receives as the type.
        while (Enhancer.isEnhanced(instrumentClass)) {
            instrumentClass = instrumentClass.getSuperclass();
        }
        instrumentElement.addAttribute("type", instrumentClass.getName());
        Element paramsElement = instrumentElement.addElement("params");

        // Properties are inspected on the runtime class, which may be the proxy, while only the
        // type attribute is unwrapped.
        BeanInspector inspector = new BeanInspector(instrument.getClass());
        Collection<BeanInspector.PropertyDescriptor> properties = inspector.getBeanProperties().values();
        for (BeanInspector.PropertyDescriptor descriptor : properties) {
            Element paramElement = paramsElement.addElement(descriptor.getName());
            Object paramValue = BeanUtils.getBeanPropertyValue(instrument, descriptor.getName());
            if (paramValue != null) {
                if (paramValue.getClass().isArray()) {
                    Element valuesElement = paramElement.addElement("values");
                    int length = Array.getLength(paramValue);
                    for (int i = 0; i < length; i++) {
                        // For example, an int[] {5, 10} becomes
                        // <values><value>5</value><value>10</value></values> under the property's
                        // element.
                        valuesElement.addElement("value").setText(ConfigurationHelper.toString(Array.get(paramValue, i)));
                    }
                } else {
                    paramElement.setText(ConfigurationHelper.toString(paramValue));
                }
            }
        }
        // Registering the element here is what makes the instrument visible to updateInstrument
        // and removeInstrument.
        configElements_.put(instrument, instrumentElement);
    }

    /**
     * Changes one property of an instrument already in configElements_ and then saves. The
     * property's element is created if it is absent. newValue must be non-null, because its class
     * is read to choose between the array and scalar forms.
     */
    public void updateInstrument(Instrument<?> instrument, String property, Object newValue) throws IOException {
        if (instrument instanceof VolatileInstrument) {
            return;
        }
        if (!configElements_.containsKey(instrument)) {
            logger.debug("trying to update instrument " + instrument + " but it was not found in configuration");
            return;
        }
        Element element = configElements_.get(instrument);
        Element paramsElement = element.element("params");
        Element paramElement = paramsElement.element(property);
        if (paramElement == null) {
            paramElement = paramsElement.addElement(property);
        }
        if (newValue.getClass().isArray()) {
            Element valuesElement = paramElement.element("values");
            if (valuesElement == null) {
                valuesElement = paramElement.addElement("values");
            }
            // Old entries are cleared before refilling, so a three-element array replaced by a
            // two-element one leaves exactly two value children.
            valuesElement.clearContent();
            int length = Array.getLength(newValue);
            for (int i = 0; i < length; i++) {
                valuesElement.addElement("value").setText(ConfigurationHelper.toString(Array.get(newValue, i)));
            }
        } else {
            paramElement.setText(ConfigurationHelper.toString(newValue));
        }
        saveFile();
    }

    /**
     * Detaches the instrument's element from whatever parent holds it, forgets the mapping and
     * rewrites the file. Unknown instruments are only logged at warn level, unlike the debug-level
     * message in updateInstrument.
     */
    public void removeInstrument(Instrument instrument) throws IOException {
        if (instrument instanceof VolatileInstrument) {
            return;
        }
        if (!configElements_.containsKey(instrument)) {
            logger.warn("trying to remove instrument " + instrument + " but it was not found in configuration");
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("removing instrument " + instrument.getInstrumentName() + " from " + instrument.getInstrumentedObject());
        }
        Element element = configElements_.get(instrument);
        element.getParent().remove(element);
        configElements_.remove(instrument);
        saveFile();
    }

    /**
     * These four getters all resolve their owner element first, which creates it if absent, and
     * then list its direct instrument children. A missing owner therefore yields an empty list,
     * and the new element is kept in the document.
     */
    public List<InstrumentDescriptor> getApplicationInstrumentDescriptors() {
        Element applicationElement = getApplicationElement();
        return getDescriptors(applicationElement);
    }

    public List<InstrumentDescriptor> getBusinessProcessInstrumentDescriptors(BusinessProcess process) {
        Element businessProcessElement = getBusinessProcessElement(process);
        return getDescriptors(businessProcessElement);
    }

    public List<InstrumentDescriptor> getNodeInstrumentDescriptors(Node node) {
        Element nodeElement = getNodeElement(node);
        return getDescriptors(nodeElement);
    }

    public List<InstrumentDescriptor> getEventProducerInstrumentDescriptors(EventProducer producer) {
        Element eventProducerElement = getEventProducerElement(producer);
        return getDescriptors(eventProducerElement);
    }

    /**
     * Rebuilds stored instruments in a fixed order: the application's own, then each event
     * producer's, then each business process's with its nodes and subprocesses. A failing
     * descriptor is logged and skipped, so the rest still restore, and it only sets the errors
     * flag. If the manager has no instrumentation for the application, it returns without saving
     * or logging completion.
     */
    public void installAll(ApplicationDomain application) {
        logger.info("Restoring instrumentation");

        boolean errors = false;
        ApplicationDomainInstrumentation applicationDomainInstrumentation = InstrumentationManager.getInstance().getApplicationDomainInstrumentation(application);
        if (applicationDomainInstrumentation == null) {
            return;
        }

        for (InstrumentDescriptor descriptor : getApplicationInstrumentDescriptors()) {
            try {
                // The instrument is created first and then fetched back by name. The stored params
                // are applied to that fetched object, which assumes restoreInstrument registered
                // it under the same name.
                applicationDomainInstrumentation.restoreInstrument(descriptor.getType(), descriptor.getName());
                ApplicationDomainInstrument instrument = (ApplicationDomainInstrument)applicationDomainInstrumentation.getInstrument(descriptor.getName());
                @SuppressWarnings("unchecked")
                ConfigurationHelper<ApplicationDomainInstrument> helper = new ConfigurationHelper<ApplicationDomainInstrument>(instrument);
                helper.setParams(descriptor.getConfigElement());
                // The existing element from the file is reused rather than rebuilt, so later
                // updates edit the same node that was read.
                configElements_.put(instrument, descriptor.getConfigElement());
            } catch (Exception e) {
                logger.warn("Unable to restore instrument " + descriptor.getName() + " on application " + application.getId(), e);
                errors = true;
            }
        }
        Collection<EventProducer> eventProducers = application.getEventProducers().values();
        for (EventProducer<?> producer : eventProducers) {
            // Any exception thrown while restoring a descriptor, including one from this lookup's
            // result, is caught per descriptor inside the loop below.
            EventProducerInstrumentation eventProducerInstrumentation = applicationDomainInstrumentation.getEventProducerInstrumentation(producer.getId());
            for (InstrumentDescriptor descriptor : getEventProducerInstrumentDescriptors(producer)) {
                try {
                    eventProducerInstrumentation.restoreInstrument(descriptor.getType(), descriptor.getName());
                    EventProducerInstrument instrument = (EventProducerInstrument)eventProducerInstrumentation.getInstrument(descriptor.getName());
                    @SuppressWarnings("unchecked")
                    ConfigurationHelper<EventProducerInstrument> helper = new ConfigurationHelper<EventProducerInstrument>(instrument);
                    helper.setParams(descriptor.getConfigElement());
                    configElements_.put(instrument, descriptor.getConfigElement());
                } catch (Exception e) {
                    logger.warn("Unable to restore instrument " + descriptor.getName() + " on event producer " + producer.getId(), e);
                    errors = true;
                }
            }
        }
        Collection<BusinessProcess> businessProcesses = application.getBusinessProcesses().values();
        for (BusinessProcess process : businessProcesses) {
            // Process failures are merged with |=, so one failing process marks the whole restore
            // as having errors without stopping the others.
            errors |= installInstrumentationOnBusinessProcess(process);
        }
        try {
            // Saving here persists any owner elements the lookups created and any application
            // additions deferred during restore.
            saveFile();
        } catch (IOException e) {
            logger.warn("Unable to save instrumentation file");
            errors = true;
        }
        if (errors) {
            logger.warn("Instrumentation restore completed with errors.");
        } else {
            logger.info("Instrumentation restore complete.");
        }
    }

    /**
     * Restores one process's instruments, then those of each of its nodes, then recurses into each
     * subprocess. It returns true if anything failed anywhere below. When the manager has no
     * instrumentation for the process, it returns false and skips that process's nodes and
     * subprocesses entirely.
     */
    private boolean installInstrumentationOnBusinessProcess(BusinessProcess process) {
        boolean errors = false;
        BusinessProcessInstrumentation businessProcessInstrumentation = InstrumentationManager.getInstance().getBusinessProcessInstrumentation(process);
        if (businessProcessInstrumentation == null) {
            return false;
        }
        for (InstrumentDescriptor descriptor : getBusinessProcessInstrumentDescriptors(process)) {
            try {
                businessProcessInstrumentation.restoreInstrument(descriptor.getType(), descriptor.getName());
                BusinessProcessInstrument instrument = (BusinessProcessInstrument)businessProcessInstrumentation.getInstrument(descriptor.getName());
                @SuppressWarnings("unchecked")
                ConfigurationHelper<BusinessProcessInstrument> helper = new ConfigurationHelper<BusinessProcessInstrument>(instrument);
                helper.setParams(descriptor.getConfigElement());
                configElements_.put(instrument, descriptor.getConfigElement());
            } catch (Exception e) {
                logger.warn("Unable to restore instrument " + descriptor.getName() + " on business process " + process.getId(), e);
                errors = true;
            }
        }
        Collection<Node> nodes = process.getNodes().values();
        for (Node node : nodes) {
            NodeInstrumentation nodeInstrumentation = businessProcessInstrumentation.getNodeInstrumentation(node);
            for (InstrumentDescriptor descriptor : getNodeInstrumentDescriptors(node)) {
                try {
                    nodeInstrumentation.restoreInstrument(descriptor.getType(), descriptor.getName());
                    NodeInstrument instrument = (NodeInstrument)nodeInstrumentation.getInstrument(descriptor.getName());
                    @SuppressWarnings("unchecked")
                    ConfigurationHelper<NodeInstrument> helper = new ConfigurationHelper<NodeInstrument>(instrument);
                    helper.setParams(descriptor.getConfigElement());
                    configElements_.put(instrument, descriptor.getConfigElement());
                } catch (Exception e) {
                    logger.warn("Unable to restore instrument " + descriptor.getName() + " on node " + node.getId(), e);
                    errors = true;
                }
            }
        }
        Collection<BusinessProcess> subprocesses = process.getSubProcesses().values();
        for (BusinessProcess subprocess : subprocesses) {
            // Each subprocess's element is nested under its parent's element (see
            // getBusinessProcessElement), so the recursion follows the same nesting as the file.
            errors |= installInstrumentationOnBusinessProcess(subprocess);
        }
        return errors;
    }

    private Element getApplicationElement() {
        // The id comes from the handler's own application_, not from a parameter. If the element
        // is missing it is appended to the root, so this never returns null.
        Element applicationNode = findChildById(doc_.getRootElement(), "application-domain", application_.getId());
        if (applicationNode == null) {
            applicationNode = addApplicationDomainElement(application_, doc_.getRootElement());
        }
        return applicationNode;
    }

    /**
     * Resolves the parent element first: the parent process's element for a subprocess, otherwise
     * the application element. The process element is then found or created among that parent's
     * direct children. For subprocess S of process P the path is
     * application-domain/business-process[id=P]/business-process[id=S], and each missing level is
     * created.
     */
    private Element getBusinessProcessElement(BusinessProcess process) {
        Element parentElement;
        if (process.isSubProcess()) {
            parentElement = getBusinessProcessElement(process.getParentProcess());
        } else {
            parentElement = getApplicationElement();
        }
        Element businessProcessElement = findChildById(parentElement, "business-process", process.getId());
        if (businessProcessElement == null) {
            businessProcessElement = addBusinessProcessElement(process, parentElement);
        }
        return businessProcessElement;
    }

    private Element getNodeElement(Node node) {
        // The node's element lives under its owning process's element. That element is resolved by
        // the same recursive lookup, so nodes of subprocesses sit at the matching nested level.
        Element businessProcessElement = getBusinessProcessElement(node.getBusinessProcess());
        Element nodeElement = findChildById(businessProcessElement, "node", node.getId());
        if (nodeElement == null) {
            nodeElement = addNodeElement(node, businessProcessElement);
        }
        return nodeElement;
    }

    private Element getEventProducerElement(EventProducer<?> producer) {
        // Event producers always hang directly off the application element, never off a process.
        Element applicationNode = getApplicationElement();
        Element eventProducerElement = findChildById(applicationNode, "event-producer", producer.getId());
        if (eventProducerElement == null) {
            eventProducerElement = addEventProducerElement(producer, applicationNode);
        }
        return eventProducerElement;
    }

    // finds the first child element with the given name and id attribute, without building an XPath from the id
    private Element findChildById(Element parent, String name, String id) {
        for (Object child : parent.elements(name)) {
            Element element = (Element)child;
            // String.valueOf turns a null id into the text "null" instead of throwing. Only direct
            // children with the given element name are compared, and the first match in document
            // order wins.
            if (String.valueOf(id).equals(element.attributeValue("id"))) {
                return element;
            }
        }
        return null;
    }

    private List<InstrumentDescriptor> getDescriptors(Element baseElement) {
        @SuppressWarnings("unchecked")
        List<Element> elements = baseElement.selectNodes("instrument");
        List<InstrumentDescriptor> descriptors = new LinkedList<InstrumentDescriptor>();
        for (Element element : elements) {
            // If the name or type attribute is missing, the descriptor holds null, which then
            // reaches restoreInstrument inside its try block.
            descriptors.add(new InstrumentDescriptor(element.attributeValue("name"), element.attributeValue("type"), element));
        }
        return descriptors;
    }
}
