/*
 * Names the three sign-in stages: password, tenant and code.
 */
package com.dratetor.gen2.ui.auth

enum class SignInStep { PASSWORD, TENANT, CODE }
