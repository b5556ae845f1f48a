package com.ibm.ive.eccomm.server.impl.common;

import java.util.Date;
import java.util.Vector;

/**
 * Job is an interface that allows a user of ECCOMM to define
 * a job.  A Job is a single task or a task tree.  Tasks may be
 * scheduled for execution at any of the available nodes (clients).
 * 
 * Clients are responsible for creating and submitting Jobs.  SMF is
 * responsible for managing the distribution of the job to the network of
 * available nodes.
 * 
 * Note, a job can have sub-jobs.  The sub-jobs are dependent upon the super
 * job terminating successfully.  For example, for jobs A, B, and C, C depends
 * upon A and B.  C can not execute until A and B have completed successfully.
 * This scenario can be modeled in two ways.
 *
 * Model #1:
 * Create a job C.  Create a Job B with a sub-job C.
 * Create a job A with a sub-job B.  To be more efficient, you could create
 * a job A with sub-jobs B and C, eliminate job B, and move its tasks into
 * the single job A.  Two tasks scheduled from the same job can not execute
 * concurrently.
 *
 * Model #2:
 * A job is a container of tasks.  Tasks can be marked schedulable or not
 * schedulable.  During the scheduling phase, a job returns all tasks
 * that are schedulable.  A submitter can generate dependent execution
 * environments with this criteria in mind.  For example,
 * to model jobs A, B, and C, a single job C can be marked with non-
 * schedulable tasks, and jobs A and B can be added to that job as sub-tasks.
 * (Leaving the original jobs A and B with schedulable tasks intact.)  When
 * all sub-tasks of C complete successfully, the job will declare schedulable
 * the non-schedulable tasks of C.
 * 
 * Initiators = the node responsible for formulating the job.
 * Note, the start task is not scheduled while the finish task
 * is scheduled on the initiating node.
 */
public interface Job
    extends Cloneable
{
    /**
     * Method to get the job ID.
     * The ID must be unique across all jobs.
     * 
     * @return String jobID the unique jobID
     */
    public String getJobID ();
    

    /**
     * Method to set the job ID.
     * 
     * @param jobID the unique jobID
     */
    public void setJobID (String jobID);
    

    /**
     * Method to get the name of the user submitting the job.
     * 
     * @return String userName
     */
    public String getUserInitiated ();
    

    /**
     * Method to set the name of the user submitting the job.
     * 
     * @param userName
     */
    public void setUserInitiated (String userName);
    

    /**
     * Get the job description
     * 
     * @return String the description
     */
    public String getDescription ();
    

    /**
     * Set the job description
     * 
     * @param description the description
     */
    public void setDescription (String description);
    

    /**
     * Get the date the job was initiated
     * 
     * @return Date the date
     */
    public Date getDateInitiated ();
    
    
    /**
     * Set the date the job was initiated
     * 
     * @param date the date
     */
    public void setDateInitiated (Date date);
    
    
    /**
     * Get the deadline this job must complete by
     * 
     * @return Date the deadline
     */
    public Date getDateNotLaterThan ();
    
    
    /**
     * Set the deadline this job must complete by
     * 
     * @param date the deadline
     */
    public void setDateNotLaterThan (Date date);
    
    
    /**
     * <p>Get all tasks inside this Job.
     * The top-level task should be first, followed by
     * subordinate levels (breadth-first).
     * 
     * @return Vector a Vector of Tasks for this Job.
     */
    public Vector getTasks ()
        throws Exception;
    
    /**
     * <p>Get all schedulable tasks inside this Job.
     * The top-level task should be first, followed by
     * subordinate levels (breadth-first).
     * 
     * @return Vector a Vector of Tasks for this Job.
     */
    public Vector getSchedulableTasks ()
        throws Exception;
    
    
    /**
     * <p>Add a task to this Job.
     * Place the task in place according to its
     * ancestry.  The root is the top-level task.
     * 
     * @param task the new task to add.
     */
    public void addTask (Task task);


    /**
     * Determine if the job is finished
     * 
     * @return boolean true if the job is finished 
     * @throws Exception
     */
    public boolean isFinished() throws Exception;
    
    
    /**
     * Determine if the job is expired
     * 
     * @return boolean true if job is expired
     */
    public boolean isExpired();
    
    /**
     * Determine if any tasks in the job have been started
     * 
     * @return boolean if job has been started
     */
    public boolean isStarted() throws Exception;
    
    /**
     * Return a cloned object that is duplicate of the current object
     */
    public Object clone();
}
