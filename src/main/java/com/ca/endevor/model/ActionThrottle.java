package com.ca.endevor.model;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.EndevorProcessorGroupDescriptor;
import com.ca.endevor.element.EndevorTypeDescriptor;
import com.ca.endevor.service.GetElementDetailActions;
import com.ca.endevor.service.GetProcessorGroupActions;
import com.ca.endevor.service.GetTypeActions;
import com.ca.endevor.service.IServiceConstants;
import com.ca.endevor.service.InventorySCLActions;
import com.ca.endevor.service.ResultsPkg;
import com.ca.endevor.service.stub.EndevorServiceStub;
import com.ca.endevor.ui.UIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;

/**
 * Singleton class that wraps repository data retrieval, ensuring that only one worker thread per repository runs at a time.
 *
 */
public class ActionThrottle
{

    /** Repository(s) which do not have working action */
    public static final int GREEN = 0;
    /** Repository(s) where working action is taking place */
    public static final int ORANGE = 2;
    /** Repository which needs to be cancelled from further actions */
    public static final int RED = 3;
    /** Repository(s) of which initially opened */
    public static final int FIRSTTIME = -1;

    /** Constant for successful operation status */
    public static final int RESULT_OK = 0;

    /** Constant for operation status meaning invalid password corrected */
    public static final int CORRECTED_PWD = 1;

    /** Constant for operation error status meaning invalid password */
    public static final int BAD_PWD = 2;

    /**
     * The instance is created lazily under the class lock in getInstance.
     */
    private static ActionThrottle instance = null;
    private ActionThrottle()
    {
        map = Collections.synchronizedMap(new HashMap<String, RepositoryPacket>());
    }
    /** Map of repositories and their states */
    private Map<String, RepositoryPacket> map;

    /** Flag passed to repository retrieval */
    private boolean clean = false;

    /**
     * Singleton implementation supports access to the single ActionThrottle instance for application.
     */

    public static synchronized ActionThrottle getInstance()
    {
        if (instance == null)
        {
            instance = new ActionThrottle();
        }
        return instance;
    }

    /**
     * Add repository data into hash collection on start-up
     */
    public void addRepo(String repo)
    {
        // A new packet starts as FIRSTTIME, so the first retrieval for the key claims it without
        // waiting.
        RepositoryPacket packet = new RepositoryPacket();
        packet.setCondition(FIRSTTIME);
        map.put(repo, packet);
    }

    /**
     * Update repository key
     */
    public void updateRepo(String oldrepo, String newrepo)
    {
        // If oldrepo has no entry, newrepo is mapped to null.
        RepositoryPacket packet_old = map.get(oldrepo);
        map.remove(oldrepo);
        map.put(newrepo, packet_old);
    }

    /**
     * Return repo object if exists
     * 
     * @return null if repo is not found
     */
    public RepositoryPacket getRepo(String repoName)
    {
        return map.get(repoName);
    }

    /**
     * Re-set repo access state to FIRSTTIME
     */
    public void setRepoFirsttimeCondition(String repoName)
    {
        // An entry for repoName must exist; otherwise setCondition is called on null.
        RepositoryPacket repo = map.get(repoName);
        repo.setCondition(FIRSTTIME);
        map.put(repoName, repo);
    }

    /**
     * Method checks whether credentials for user provided
     * 
     * @return <code>true</code> in case credentials provided correctly, <code>false</code> - cancelled
     */
    private boolean credentialsProvided(Connection conn, boolean forceCredentialsDialog)
    {
        // credentials specified correctly - just return
        if (!forceCredentialsDialog && (conn.getUserName() != null) && !conn.getUserName().isEmpty() && (conn.getUserPassword() != null)
                && !conn.getUserPassword().isEmpty())
        {
            // With stored credentials the MFA heartbeat is started. After the dialog, it is
            // restarted instead.
            if (conn.isMfaEnabled())
            {
                conn.startHeartBeat();
            }
            return true;
        }

        // user is new or needs to correct password - show credentials dialog
        int status = UIPlugin.askForCredentials(conn);
        // Any dialog status other than CANCEL counts as credentials provided.
        if (status == Dialog.CANCEL)
            return false;

        if (conn.isMfaEnabled())
        {
            conn.restartHeartBeat();
        }
        return true;
    }

    /**
     * construct a hashmap key from unique connection data.
     * 
     */
    public String buildKey(Connection conn)
    {
        // The key has the form user|server|port|dataSource, each part trimmed. For example, "
        // user1 ", "host1", "8080", "ds1" gives "user1|host1|8080|ds1". All four values must be
        // non-null.
        return new StringBuilder(conn.getUserName().trim()).append("|").append(conn.getServerName().trim()).append("|") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(conn.getPort().trim()).append("|").append(conn.getDataSource().trim()).toString(); //$NON-NLS-1$
    }
    /**
     * Call InventorySCLActions class to retrieve repository data if allowed or cancel if there is a problem.
     * 
     */
    public RepositoryNode getAllRepoData(Connection conn, RepositoryNode repositoryNode) throws Exception
    {
        RepositoryNode rn = null;
        ResultsPkg retInfo = new ResultsPkg();

        // If credentials are missing, the user is prompted. A non-OK answer returns null.
        // Otherwise a fresh FIRSTTIME packet is registered for the key, replacing any existing
        // one.
        if (conn.getUserName() == null || conn.getUserName().isEmpty() || conn.getUserPassword() == null || conn.getUserPassword().isEmpty())
        {
            int returncode = UIPlugin.askForCredentials(conn);
            if (returncode != Dialog.OK)
                return null;
            else
                getInstance().addRepo(getInstance().buildKey(conn));
        }

        // Retrieve current repository condition
        String key = buildKey(conn);

        // A packet must already exist for this key, because the synchronized block below locks on
        // it.
        RepositoryPacket repo = map.get(key);

        // Ensure the user has provided proper credentials
        if (!credentialsProvided(conn, false))
            return null;

        // A FIRSTTIME or GREEN caller claims ORANGE and proceeds. Every other caller polls every
        // 100 ms, holding this packet's lock, until the condition leaves ORANGE. An interrupt is
        // logged and ends the wait with null.
        synchronized (repo)
        {
            if (repo.getCondition() != FIRSTTIME)
            {
                while (repo.getCondition() == ORANGE)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        UIPlugin.logError(e);
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                // A GREEN repository is claimed by this caller, so the others wait for it.
                if (repo.getCondition() == GREEN)
                    repo.setCondition(ORANGE);
            }
            else
            {
                repo.setCondition(ORANGE);
            }
        }

        // At this point the condition is ORANGE (this caller claimed it) or RED. ORANGE performs
        // the retrieval. RED only logs and returns null.
        switch (repo.getCondition())
        {
            case GREEN:
            case ORANGE:
                int status = RESULT_OK;
                InventorySCLActions iscla = new InventorySCLActions();

                // checkResult returns CORRECTED_PWD after the user re-enters credentials, so the
                // call is repeated with them. The results are reset before each attempt.
                try
                {
                    do
                    {
                        retInfo.resetResults();
                        rn = iscla.getRepository(conn, repositoryNode, retInfo, clean);
                        status = checkResult(retInfo, repo, conn);
                    }
                    while (status == CORRECTED_PWD);
                }
                finally
                {
                    // A retrieval that throws still releases the repository.
                    if (repo.getCondition() == ORANGE)
                        repo.setCondition(GREEN);
                }

                // The package lists are refreshed only if the password was not rejected and the
                // return code is not 1000.
                if (status != BAD_PWD && retInfo.getRetcode() != 1000)
                {
                    PackageViewController pvc = PackageViewController.getInstance();
                    pvc.refreshPackageList(conn, true);
                    pvc.getListOfPackagesForApproval(conn);
                }
                // This stores the same packet object again; its condition was already set by
                // checkResult.
                map.put(key, repo);
                break;
            case RED:
                rn = null;
                // RED persists until setRepoFirsttimeCondition resets it. The logged text is the
                // cancel message followed by the stored reason.
                String text = new StringBuilder(UIPlugin.bind("ActionThrottle.cancelMsg", conn.getConnectionName())).append(": ") //$NON-NLS-1$
                        .append(repo.getReason()).toString();
                UIPlugin.logError(text);
                break;
        }

        return rn;
    }

    /**
     * Call GetElementDetailActions class method to retrieve elements for a map if allowed or cancel if the connection is compromised.
     *
     */
    public LinkedList<ElementViewElement> getMapElements(Project prj, ResultsPkg retInfo)
    {
        LinkedList<ElementViewElement> ll = null;

        // Retrieve current repository condition
        Connection conn = ConnectionList.getInstance().getConnection(prj.getPath());

        // Ensure the user has provided proper credentials
        if (!credentialsProvided(conn, false))
            return null;

        String key = buildKey(conn);

        // Credentials just entered may name a user that has no packet yet.
        if (map.get(key) == null)
            addRepo(key);
        RepositoryPacket repo = map.get(key);

        synchronized (repo)
        {
            if (repo.getCondition() != FIRSTTIME)
            {
                while (repo.getCondition() == ORANGE)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        UIPlugin.logError(e);
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                // A GREEN repository is claimed by this caller, so the others wait for it.
                if (repo.getCondition() == GREEN)
                    repo.setCondition(ORANGE);
            }
            else
            {
                repo.setCondition(ORANGE);
            }
        }

        switch (repo.getCondition())
        {
            case GREEN:
            case ORANGE:
                int status = RESULT_OK;
                GetElementDetailActions elementDetalLAction = new GetElementDetailActions();

                try
                {
                    do
                    {
                        retInfo.resetResults();
                        ll = elementDetalLAction.getMapElements(prj, retInfo);
                        status = checkResult(retInfo, repo, conn);
                    }
                    while (status == CORRECTED_PWD);
                }
                finally
                {
                    // A retrieval that throws still releases the repository.
                    if (repo.getCondition() == ORANGE)
                        repo.setCondition(GREEN);
                }

                map.put(key, repo);
                break;
            case RED:
                ll = null;
                String text = new StringBuilder(UIPlugin.bind("ActionThrottle.cancelMsg", prj.getName())).append(": ") //$NON-NLS-1$
                        .append(repo.getReason()).toString();
                UIPlugin.logError(text);
                break;
        }

        return ll;
    }

    /**
     * Call GetTypeActions class method to retrieve types from a specified system if allowed or cancel if the connection is compromised.
     *
     */
    public List<EndevorServiceStub.Type> getTypes(Connection conn, String system)
    {
        List<EndevorServiceStub.Type> list = new ArrayList<EndevorServiceStub.Type>();
        ResultsPkg retInfo = new ResultsPkg();

        // Ensure the user has provided proper credentials
        if (!credentialsProvided(conn, false))
            return null;

        // Retrieve current repository condition
        String key = buildKey(conn);

        // Credentials just entered may name a user that has no packet yet.
        if (map.get(key) == null)
            addRepo(key);
        RepositoryPacket repo = map.get(key);

        synchronized (repo)
        {
            if (repo.getCondition() != FIRSTTIME)
            {
                while (repo.getCondition() == ORANGE)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        UIPlugin.logError(e);
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                // A GREEN repository is claimed by this caller, so the others wait for it.
                if (repo.getCondition() == GREEN)
                    repo.setCondition(ORANGE);
            }
            else
            {
                repo.setCondition(ORANGE);
            }
        }

        // Every field except system is a wildcard, so all types in that system are requested.
        EndevorTypeDescriptor typeDesc = new EndevorTypeDescriptor("*", "*", "*", "*", system, "*", "*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
        ActionOption option = new ActionOption();
        option.setSearch(true);
        option.setReturnall(true);

        switch (repo.getCondition())
        {
            case GREEN:
            case ORANGE:
                int status = RESULT_OK;
                GetTypeActions typeAction = new GetTypeActions();

                try
                {
                    do
                    {
                        retInfo.resetResults();
                        Object[] objects = typeAction.getEndevorType(typeDesc, option, conn, true, retInfo);
                        // A null result is treated as empty. Entries that are not Type objects are
                        // dropped.
                        if (objects == null)
                            objects = new Object[0];
                        for (Object object : objects)
                        {
                            if (object instanceof EndevorServiceStub.Type)
                                list.add((EndevorServiceStub.Type) object);
                        }
                        status = checkResult(retInfo, repo, conn);
                    }
                    while (status == CORRECTED_PWD);
                }
                finally
                {
                    // A retrieval that throws still releases the repository.
                    if (repo.getCondition() == ORANGE)
                        repo.setCondition(GREEN);
                }

                map.put(key, repo);
                break;
            case RED:
                list = null;
                String text = new StringBuilder(UIPlugin.bind("ActionThrottle.cancelMsg", conn.getConnectionName())).append(": ") //$NON-NLS-1$
                        .append(repo.getReason()).toString();
                UIPlugin.logError(text);
                break;
        }

        return list;
    }
    /**
     * Build a processor group descriptor from the specified type and retrieve GEN processor groups.
     * 
     * @param conn
     */
    public List<EndevorServiceStub.ProcessorGroup> getProcGroups(Connection conn, EndevorServiceStub.Type type)
    {
        ActionOption option = new ActionOption();
        option.setSearch(false);
        option.setReturnall(true);

        EndevorProcessorGroupDescriptor processorGroupDescriptor = new EndevorProcessorGroupDescriptor(type.getEnvName(), type.getStgId(),
                type.getStgName(), type.getStgNum(), type.getSysName(), "*", //$NON-NLS-1$
                type.getTypeName(), "*"); //$NON-NLS-1$

        return getProcGroups(conn, option, processorGroupDescriptor);
    }

    /**
     * Build a processor group descriptor from the specified project and retrieve GEN processor groups.
     * 
     * @param conn
     */
    public List<EndevorServiceStub.ProcessorGroup> getProcGroups(Connection conn, Project prj)
    {
        ActionOption option = new ActionOption();
        option.setSearch(false);
        option.setReturnall(true);

        // The project stage is used for both stage id and stage name, with stage number "0". Type
        // and processor group are wildcards.
        EndevorProcessorGroupDescriptor processorGroupDescriptor = new EndevorProcessorGroupDescriptor(prj.getEnvironment(), prj.getStage(),
                prj.getStage(), "0", prj.getSystem(), prj.getSubsystem(), "*", "*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return getProcGroups(conn, option, processorGroupDescriptor);
    }

    /**
     * Call GetProcessorGroupActions class method to retrieve processor groups from a specified ActionOption if allowed or cancel if the
     * connection is compromised.
     */

    public List<EndevorServiceStub.ProcessorGroup> getProcGroups(Connection conn, ActionOption option,
            EndevorProcessorGroupDescriptor processorGroupDescriptor)
    {
        List<EndevorServiceStub.ProcessorGroup> list = new ArrayList<EndevorServiceStub.ProcessorGroup>();

        ResultsPkg retInfo = new ResultsPkg();

        // Ensure the user has provided proper credentials
        if (!credentialsProvided(conn, false))
            return null;

        // Retrieve current repository condition
        String key = buildKey(conn);

        // Credentials just entered may name a user that has no packet yet.
        if (map.get(key) == null)
            addRepo(key);
        RepositoryPacket repo = map.get(key);

        synchronized (repo)
        {
            if (repo.getCondition() != FIRSTTIME)
            {
                while (repo.getCondition() == ORANGE)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        UIPlugin.logError(e);
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                // A GREEN repository is claimed by this caller, so the others wait for it.
                if (repo.getCondition() == GREEN)
                    repo.setCondition(ORANGE);
            }
            else
            {
                repo.setCondition(ORANGE);
            }
        }

        switch (repo.getCondition())
        {
            case GREEN:
            case ORANGE:
                int status = RESULT_OK;
                GetProcessorGroupActions processorGroupActions = new GetProcessorGroupActions();
                try
                {
                    do
                    {
                        retInfo.resetResults();
                        Object[] objects = processorGroupActions.getEndevorProcessorGroup(processorGroupDescriptor, option, conn, retInfo);
                        if (objects == null)
                            objects = new Object[0];
                        for (Object object : objects)
                        {
                            if (object instanceof EndevorServiceStub.ProcessorGroup)
                            {
                                EndevorServiceStub.ProcessorGroup processorGroup = (EndevorServiceStub.ProcessorGroup) object;
                                // Check for a GEN type processor.
                                if (processorGroup.getProcType().equals("GEN")) //$NON-NLS-1$
                                {
                                    list.add(processorGroup);
                                }
                            }
                        }
                        status = checkResult(retInfo, repo, conn);
                    }
                    while (status == CORRECTED_PWD);
                }
                finally
                {
                    // A retrieval that throws still releases the repository.
                    if (repo.getCondition() == ORANGE)
                        repo.setCondition(GREEN);
                }
                map.put(key, repo);
                break;
            case RED:
                list = null;
                String text = new StringBuilder(UIPlugin.bind("ActionThrottle.cancelMsg", conn.getConnectionName())).append(": ") //$NON-NLS-1$
                        .append(repo.getReason()).toString();
                UIPlugin.logError(text);
                break;
        }

        return list;
    }

    /**
     * Proces results to determine if repository is insulated from further actions until corrective action is performed.
     * 
     * @return OK = 0, CORRECTED = 1, CANCEL = 2
     */
    private int checkResult(ResultsPkg retInfo, RepositoryPacket repo, Connection conn)
    {

        // Return code 20 with reason 34 is the only pair handled as a password rejection. The
        // credentials dialog is forced. Cancelling it marks the repository RED with the
        // bad-password reason.
        if (retInfo.getRetcode() == IServiceConstants.BAD_USER_PWD_RETURN && retInfo.getReasoncode() == IServiceConstants.BAD_USER_PWD_REASON)
        {
            if (!credentialsProvided(conn, true))
            {
                repo.setCondition(RED);
                repo.setReason(UIPlugin.bind("ActionThrottle.BadPasswordReasonMsg")); //$NON-NLS-1$
                return BAD_PWD;
            }
            else
            {
                return CORRECTED_PWD;
            }
        }
        else
        {
            // Every other result, including other error codes, sets the repository back to GREEN.
            repo.setCondition(GREEN);
            return RESULT_OK;
        }

    }

}
