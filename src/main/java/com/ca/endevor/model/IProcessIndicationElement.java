package com.ca.endevor.model;

/**
 * Marks an object that can show the animated 'processing' indication in a viewer.
 * 
 * @see AbstractProcessingSupport
 */
public interface IProcessIndicationElement {

}
