package com.ca.endevor.model;

import com.ca.endevor.element.ElementDescriptor;

/**
 * Class providing parameters to control addition of elements to a Project Map view.
 *
 */
public class AddElementParameters
{

    /**
     * These are the values for addStyle. DEFAULT applies whenever no style is given.
     */
    public static final int DEFAULT = 0;
    public static final int CREATE = 1;
    public static final int BEFORE_GENERATE = 2;
    public static final int BEFORE_MOVE = 3;

    private int addStyle = DEFAULT;

    /**
     * By default the element is added to the repository, opened for edit and generated after the
     * add.
     */
    private boolean addToEndevor = true;
    private boolean openForEdit = true;
    private boolean isOverrideCCID = false;
    private boolean isOverrideSignout = false;
    private boolean isGenerateAfterAdd = true;
    /**
     * 0 is the default for truncateLines.
     */
    private int truncateLines = 0;
    private boolean unsourced = false;

    private String elementName;
    private String system;
    private String subsystem;
    private String type;
    private String environment;
    private String stage;
    private String processGroupId;
    /**
     * The override fields start as empty strings rather than null.
     */
    private String overrideCCID = ""; //$NON-NLS-1$
    private String overrideComment = ""; //$NON-NLS-1$
    private String filePath = ""; //$NON-NLS-1$

    /**
     * The source fields stay null until set. isFromDSN and isFromUSS treat null and empty the
     * same.
     */
    private String fromDSN;
    private String fromMember;
    private String fromUSSPath;
    private String fromUSSFile;

    /**
     * Stays 0 until setPromptStatus is called.
     */
    private int promptStatus;

    public AddElementParameters()
    {}

    /**
     * The stage comes from the project's entry stage. Element name, type and processor group stay
     * null.
     */
    public AddElementParameters(Project project)
    {
        // The no-argument constructor does nothing, so all defaults come from the field
        // initializers.
        this();
        this.system = project.getSystem();
        this.subsystem = project.getSubsystem();
        this.environment = project.getEnvironment();
        this.stage = project.getEntryStage();
    }

    public AddElementParameters(String elementName, String system, String subsystem, String type, String environment, String stage,
            String processGroupId, boolean openForEdit, int addStyle)
    {
        this();
        this.elementName = elementName;
        this.system = system;
        this.subsystem = subsystem;
        this.type = type;
        this.environment = environment;
        this.stage = stage;
        this.processGroupId = processGroupId;
        this.openForEdit = openForEdit;
        this.addStyle = addStyle;
    }

    public AddElementParameters(String elementName, String system, String subsystem, String type, String environment, String stage,
            String processGroupId, boolean openForEdit)
    {
        // Uses DEFAULT as the add style.
        this(elementName, system, subsystem, type, environment, stage, processGroupId, openForEdit, AddElementParameters.DEFAULT);
    }

    public AddElementParameters(ElementDescriptor elmDesc, int addStyle)
    {

        // Parameters built from a descriptor never open the element for edit.
        this(elmDesc.getEle(), elmDesc.getSys(), elmDesc.getSub(), elmDesc.getTyp(), elmDesc.getEnv(), elmDesc.getStg(), elmDesc.getPgroup(),
                false, addStyle);
    }

    /**
     * System, subsystem, environment and stage each fall back to the project's value when null or
     * empty. Type and processor group are copied even when null. Stage fills both id and name.
     * Version fields are set to empty strings.
     */
    public final ElementViewElement getNewElement(Project prj)
    {

        ElementViewElement result = new ElementViewElement();
        result.setFull_element_name(elementName);
        if (this.system != null && !this.system.isEmpty())
            result.setSys_name(this.system);
        else
            result.setSys_name(prj.getSystem());

        if (this.subsystem != null && !this.subsystem.isEmpty())
            result.setSbs_name(this.subsystem);
        else
            result.setSbs_name(prj.getSubsystem());

        if (this.environment != null && !this.environment.isEmpty())
            result.setEnv_name(this.environment);
        else
            result.setEnv_name(prj.getEnvironment());

        if (this.stage != null && !this.stage.isEmpty())
        {
            result.setStg_id(this.stage);
            result.setStg_name(this.stage);
        }
        else
        {
            result.setStg_id(prj.getStage());
            result.setStg_name(prj.getStage());
        }
        result.setType_name(this.type);
        result.setProc_grp_name(this.processGroupId);
        result.setBase_vvll(""); //$NON-NLS-1$
        result.setElm_vvll(""); //$NON-NLS-1$
        return result;
    }

    /**
     * Only the data set name is checked; the member is not.
     */
    public final boolean isFromDSN()
    {
        if (getFromDSN() != null && !getFromDSN().isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Only the path is checked; the file name is not.
     */
    public final boolean isFromUSS()
    {
        if (getFromUSSPath() != null && !getFromUSSPath().isEmpty())
            return true;
        else
            return false;
    }

    /**
     * @return the addStyle
     */
    public final int getAddStyle()
    {
        return addStyle;
    }

    /**
     * @param addStyle the addStyle to set
     */
    public final void setAddStyle(int addStyle)
    {
        this.addStyle = addStyle;
    }

    /**
     * @return the addToEndevor
     */
    public final boolean isAddToEndevor()
    {
        return addToEndevor;
    }

    /**
     * @param addToEndevor the addToEndevor to set
     */
    public final void setAddToEndevor(boolean addToEndevor)
    {
        this.addToEndevor = addToEndevor;
    }

    /**
     * @return the openForEdit
     */
    public final boolean isOpenForEdit()
    {
        return openForEdit;
    }

    /**
     * @param openForEdit the openForEdit to set
     */
    public final void setOpenForEdit(boolean openForEdit)
    {
        this.openForEdit = openForEdit;
    }

    /**
     * @return the isOverrideCCID
     */
    public final boolean isOverrideCCID()
    {
        return isOverrideCCID;
    }

    /**
     * @param parOverrideCCID the isOverrideCCID to set
     */
    public final void setOverrideCCID(boolean parOverrideCCID)
    {
        isOverrideCCID = parOverrideCCID;
    }

    /**
     * @return the isOverrideSignout
     */
    public boolean isOverrideSignout()
    {
        return isOverrideSignout;
    }

    /**
     * @param parOverrideSignout the isOverrideSignout to set
     */
    public void setOverrideSignout(boolean parOverrideSignout)
    {
        isOverrideSignout = parOverrideSignout;
    }

    /**
     * @return the isGenerateAfterAdd
     */
    public boolean isGenerateAfterAdd()
    {
        return isGenerateAfterAdd;
    }

    /**
     * @param parGenerateAfterAdd the isGenerateAfterAdd to set
     */
    public void setGenerateAfterAdd(boolean parGenerateAfterAdd)
    {
        isGenerateAfterAdd = parGenerateAfterAdd;
    }

    /**
     * @return the truncate lines
     */
    public int getTruncateLines()
    {
        return truncateLines;
    }

    /**
     * @param truncateLines the truncate lines to set
     */
    public void setTruncateLines(int truncateLines)
    {
        this.truncateLines = truncateLines;
    }

    /**
     * @return the unsourced flag
     */
    public boolean isUnsourced()
    {
        return unsourced;
    }

    /**
     * @param unsourced flag
     */
    public void setUnsourced(boolean unsourced)
    {
        this.unsourced = unsourced;
    }

    /**
     * @return the elementName
     */
    public final String getElementName()
    {
        return elementName;
    }

    /**
     * @param elementName the elementName to set
     */
    public final void setElementName(String elementName)
    {
        this.elementName = elementName;
    }

    /**
     * @return the system
     */
    public final String getSystem()
    {
        return system;
    }

    /**
     * @param system the system to set
     */
    public final void setSystem(String system)
    {
        this.system = system;
    }

    /**
     * @return the subsystem
     */
    public final String getSubsystem()
    {
        return subsystem;
    }

    /**
     * @param subsystem the subsystem to set
     */
    public final void setSubsystem(String subsystem)
    {
        this.subsystem = subsystem;
    }

    /**
     * @return the type
     */
    public final String getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public final void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return the environment
     */
    public final String getEnvironment()
    {
        return environment;
    }

    /**
     * @param environment the environment to set
     */
    public final void setEnvironment(String environment)
    {
        this.environment = environment;
    }

    /**
     * @return the stage
     */
    public final String getStage()
    {
        return stage;
    }

    /**
     * @param stage the stage to set
     */
    public final void setStage(String stage)
    {
        this.stage = stage;
    }

    /**
     * @return the processGroupId
     */
    public final String getProcessGroupId()
    {
        return processGroupId;
    }

    /**
     * @param processGroupId the processGroupId to set
     */
    public final void setProcessGroupId(String processGroupId)
    {
        this.processGroupId = processGroupId;
    }

    /**
     * @return the overrideCCID
     */
    public final String getOverrideCCID()
    {
        return overrideCCID;
    }

    /**
     * @param overrideCCID the overrideCCID to set
     */
    public final void setOverrideCCID(String overrideCCID)
    {
        this.overrideCCID = overrideCCID;
    }

    /**
     * @return the overrideComment
     */
    public final String getOverrideComment()
    {
        return overrideComment;
    }

    /**
     * @param overrideComment the overrideComment to set
     */
    public final void setOverrideComment(String overrideComment)
    {
        this.overrideComment = overrideComment;
    }

    /**
     * @return the filePath
     */
    public final String getFilePath()
    {
        return filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public final void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * @return the fromDSN
     */
    public String getFromDSN()
    {
        return fromDSN;
    }

    /**
     * @param fromDSN the fromDSN to set
     */
    public void setFromDSN(String fromDSN)
    {
        this.fromDSN = fromDSN;
    }

    /**
     * @return the fromMember
     */
    public String getFromMember()
    {
        return fromMember;
    }

    /**
     * @param fromMember the fromMember to set
     */
    public void setFromMember(String fromMember)
    {
        this.fromMember = fromMember;
    }

    /**
     * @return the fromUSSPath
     */
    public String getFromUSSPath()
    {
        return fromUSSPath;
    }

    /**
     * @param fromUSSPath the fromUSSPath to set
     */
    public void setFromUSSPath(String fromUSSPath)
    {
        this.fromUSSPath = fromUSSPath;
    }

    /**
     * @return the fromUSSFile
     */
    public String getFromUSSFile()
    {
        return fromUSSFile;
    }

    /**
     * @param fromUSSFile the fromUSSFile to set
     */
    public void setFromUSSFile(String fromUSSFile)
    {
        this.fromUSSFile = fromUSSFile;
    }

    /**
     * Sets the latest status of element save prompt
     * 
     * @param status Status of the save prompt
     */
    public final void setPromptStatus(int status)
    {
        // The status value is stored without validation.
        promptStatus = status;
    }

    /**
     * @return The latest status of element save prompt
     */
    public final int getPromptStatus()
    {
        return promptStatus;
    }

}
