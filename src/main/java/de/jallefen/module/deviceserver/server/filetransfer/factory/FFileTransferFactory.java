package de.jallefen.module.deviceserver.server.filetransfer.factory;

import de.jallefen.module.deviceserver.server.filetransfer.FFileTransfer;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;

import java.util.Collection;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * factory for a filetransfer
 */
public class FFileTransferFactory {

    /** spring bean factory */
    @Autowired
    private BeanFactory mBeanFactory;


    /**
     * generates a new instance of a file transfer
     * 
     * @param pFiles
     * @param pSession
     * @return the new file transfer
     */
    public FFileTransfer createFileTransfer(Collection<Integer> pFiles, FAbstractServerSession pSession)
    {
        // The file collection and session are passed as arguments to the "fileTransfer" bean
        // definition; the cast fails if that bean is another type.
        FFileTransfer tFileTransfer = (FFileTransfer) mBeanFactory.getBean("fileTransfer", pFiles, pSession);
        return tFileTransfer;
    }
}
