package com.ca.endevor.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

/**
 * Support for indication of 'processing' action.
 *
 */
public abstract class AbstractProcessingSupport
{
    /**
     * Array containing all resources be displayed on associated element(s)
     */
    protected Resource[] resourcesArray;
    /**
     * Array containing time delay of switching to the following resource
     */
    protected int[] delayArray;
    /** Total number of displayable resources */
    protected int numberOfResources;

    /** Holder of associated elements for indication */
    protected ArrayList<IProcessIndicationElement> processingElements = new ArrayList<IProcessIndicationElement>();
    /** Helper for {@link PropertyChangeEvent} propagation */
    protected PropertyChangeSupport pcs;
    /** Index of resource to be displayed for element at associated viewer */
    protected int animationIndex = 0;

    /**
     * Constructor: loads abstract resources (see {@link #loadResourceArrays()}), builds helper for {@link PropertyChangeEvent}s
     */
    public AbstractProcessingSupport()
    {
        // pcs is created before loadResourceArrays runs, so an override can already use it to
        // register listeners or fire events.
        if (pcs == null)
            pcs = new PropertyChangeSupport(this);
        // This runs inside the superclass constructor, before the subclass's field initializers
        // and constructor body. An override must not rely on subclass fields, and any subclass
        // field with an initializer will overwrite what it sets here.
        loadResourceArrays();
    }

    /**
     * Abstract method for loading resources and delay arrays. This method MUST populate {@link #resourcesArray},
     * {@link #delayArray} and {@link #numberOfResources}.
     */
    protected abstract void loadResourceArrays();

    /**
     * Disposer for {@link #resourcesArray}. Called as part of {@link Object#finalize()}.
     */
    protected final void disposeResources()
    {
        // resourcesArray must be populated and hold no null entries by this point, because every
        // entry is disposed.
        for (Resource resource : resourcesArray)
        {
            resource.dispose();
        }
    }

    /**
     * Common logic of adding specified element to the list of shown icons and refreshing specified viewer.
     * call this method when you need to indicate element on associated viewer. In implementation call this method with appropriate
     * element.
     * 
     * @param viewer
     * @param node
     * @see AnimatedUIIndicator
     */
    public final void startIndicationOnElement(StructuredViewer viewer, IProcessIndicationElement node)
    {
        // Each call creates a short-lived indicator bound to this viewer. It only starts the chain
        // of timer callbacks when nothing else is being indicated.
        AbstractProcessingSupport.AnimatedUIIndicator refreshIndicatorThread = new AbstractProcessingSupport.AnimatedUIIndicator(viewer);
        refreshIndicatorThread.startIndicatingOnElement(node);
    }

    /**
     * @return {{@link ArrayList<IProcessIndicationElement>} of indicated elements
     */
    public final ArrayList<IProcessIndicationElement> getProcessingElements()
    {
        // The lock covers only the read of the reference. Callers that iterate the list or combine
        // several checks must synchronize on the returned list themselves.
        synchronized (processingElements)
        {
            return processingElements;
        }
    }

    /**
     * Add new element to the map of processing indication
     * 
     * @param en Element to be added
     */
    public final void addProcessingElement(IProcessIndicationElement en)
    {
        synchronized (processingElements)
        {
            // Duplicates are ignored, so starting indication twice on one element still leaves a
            // single entry.
            if (!processingElements.contains(en))
                processingElements.add(en);
        }
    }

    /**
     * Remove element from indication list.
     * @param en Element to be removed
     */
    public final void removeProcessingElement(IProcessIndicationElement en)
    {
        synchronized (processingElements)
        {
            processingElements.remove(en);
        }
    }

    /**
     * Tells that specified element is being indicated as 'processing' one
     * 
     * @param en Element to be checked
     * @return <code>true</code> in case element is being indicated, <code>false</code> otherwise
     */
    public final boolean isElementProcessing(IProcessIndicationElement en)
    {
        synchronized (processingElements)
        {
            return processingElements.contains(en);
        }
    }

    /**
     * @return <code>true</code> in case where are at least one right now is being indicated
     */
    public final boolean isSomethingProcessing()
    {
        synchronized (processingElements)
        {
            return !processingElements.isEmpty();
        }
    }

    /**
     * Fires a new {@link PropertyChangeEvent} named <code>property</code> with <code>oldValue</code> equal to <code>null</code> and
     * <code>newValue</code> equal to <code>IProcessIndicationElement en</code>
     * 
     * @param en Element(s) to be indicated
     * @param property Unique name of {@link PropertyChangeEvent}
     */
    public final void setProcessingForElement(final IProcessIndicationElement en, final String property)
    {
        // Firing is posted to the display thread, so listeners run there, possibly after this
        // method returns. Because oldValue is null, PropertyChangeSupport never suppresses the
        // event as unchanged.
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                pcs.firePropertyChange(property, null, en);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        disposeResources();
    }

    /**
     * Add property change listener to the {@link #pcs} support.
     * @param provider Previously assigned listener
     */
    public void addPropertyChangeListener(PropertyChangeListener provider)
    {
        pcs.addPropertyChangeListener(provider);
    }

    /**
     * Remove property change listener from the {@link #pcs} support.
     * @param provider Previously assigned listener
     */
    public void removePropertyChangeListener(PropertyChangeListener provider)
    {
        pcs.removePropertyChangeListener(provider);
    }

    /**
     * @return {@link Resource} which should be displayed as next icon for element on associated viewer
     */
    public Resource getCurrentResource()
    {
        // animationIndex must lie in 0..numberOfResources-1. scheduleChange keeps it in that range
        // by wrapping.
        return resourcesArray[animationIndex];
    }

    /**
     * Sets current animation index for exact viewer, so other clients based on {@link AbstractProcessingSupport} could access to the
     * proper {@link Resource} from {@link #getCurrentResource()}
     * @param index New index of resource to be displayed
     */
    public final void setAnimationIndex(int index)
    {
        animationIndex = index;
    }

    /**
     * Implementation of periodic 'processing' indication on associated viewer
     * 
     */
    class AnimatedUIIndicator implements Runnable
    {
        private int startIndex = 0;
        private StructuredViewer viewer;

        /**
         * Constructor - {@link StructuredViewer} pointer
         * 
         * @param viewer Associated viewer
         */
        AnimatedUIIndicator(StructuredViewer viewer)
        {
            super();
            this.viewer = viewer;
        }

        /**
         * Constructor - {@link StructuredViewer} pointer
         * 
         * @param startIndex Animation index of its 'start' during alternation
         * @param viewer Associated viewer
         */
        AnimatedUIIndicator(int startIndex, StructuredViewer viewer)
        {
            this(viewer);
            this.startIndex = startIndex;
        }

        /**
         * Common function to add element into animation and start its displaying on associated {@link #viewer}
         * 
         * @param node FileNode to start processing for
         */
        public void startIndicatingOnElement(IProcessIndicationElement node)
        {
            // Holding the list lock across the emptiness check and the add makes "first element
            // starts the timer" atomic. Java monitors are reentrant, so the nested synchronized
            // calls do not block.
            synchronized (getProcessingElements())
            {
                if (!isSomethingProcessing())
                {
                    addProcessingElement(node);
                    // Only the transition from empty to non-empty starts a timer chain. Later
                    // elements join the chain that is already running.
                    scheduleChange(0);
                }
                else
                {
                    addProcessingElement(node);
                }
            }
        }

        /**
         * Custom implementation of refresh for specified {@link #viewer}
         *
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            Display.getDefault().asyncExec(new Runnable()
            {

                @Override
                public void run()
                {
                    ArrayList<IProcessIndicationElement> elements = getProcessingElements();
                    synchronized (elements)
                    {
                        // When the list is empty, no next change is scheduled, so the chain stops.
                        // The next start begins again at frame 0.
                        if (elements.size() > 0)
                        {
                            // The index is set before the update, so label providers calling
                            // getCurrentResource during the update see this frame.
                            setAnimationIndex(startIndex);
                            viewer.update(elements.toArray(), null);
                            scheduleChange(startIndex + 1);
                        }
                    }
                } // end run

            });

        }

        /**
         * Schedule icon change for a new one.
         * @param index Index of {@link Resource} from {@link #resourcesArray} to be displayed
         */
        public void scheduleChange(int index)
        {
            // With 8 resources, index 8 becomes 0, so frames cycle 0..7 and then repeat.
            if (index > numberOfResources - 1) // wrap around to the first icon
                index = 0;

            AbstractProcessingSupport.AnimatedUIIndicator animation = new AbstractProcessingSupport.AnimatedUIIndicator(index, viewer);

            // This must run on the display thread, because Display.getCurrent() returns null
            // elsewhere. delayArray[index] is the wait before frame index is shown.
            Display.getCurrent().timerExec(delayArray[index], animation);
        }
    }
}
