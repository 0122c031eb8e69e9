package com.pelnoza.poshost
