/*
 * Chooses the provider for a GitHub group synchronization job from the id of the option that
 * scheduled it, passing the job's storage system and message broker on to that provider.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.option.OptionRegistryBase;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Synchronize trigger job that updates the groups of Melnevo users based on
 * their team affiliation on GitHub.
 */
public class GitHubAuthorizationSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

    @Override
    protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
        String parameter = jobDescriptor.getParameter();
        // A job without a parameter was not scheduled through an option, so the assertion rejects
        // it before any provider is built.
        CCSMAssert.isNotNull(parameter, "Trigger was not scheduled by an option!");

        // Only the option name decides the provider; the selector part is ignored.
        Pair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(parameter);
        String optionId = nameAndSelector.getFirst();

        if ("auth.github.application".equals(optionId)) {
            return new GitHubApplicationProvider(globalStorageSystem, messageBroker);
        }

        // Every option id other than the application one falls back to this provider.
        return new GitHubProvider(globalStorageSystem, messageBroker);
    }
}
